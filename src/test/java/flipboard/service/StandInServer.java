package flipboard.service;

import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import server.FlapServer;

/**
 * The app as it starts, pointed at the stand-in server on a free port before the main looper runs
 * the work that the start deferred.
 */
public final class StandInServer {
    private StandInServer() {
    }

    public static FlapServer start() {
        RuntimeEnvironment.getApplication();
        FlapServer server = FlapServer.start();
        FlipboardManager.getPreferences().edit().putString("server_baseurl", server.url()).commit();
        return server;
    }

    private static FlapServer shared;

    /**
     * One stand-in server for the test class (each runs in its own JVM): the app keeps its first API
     * clients, and so the server's address, across tests.
     */
    public static FlapServer shared() {
        if (shared == null) {
            shared = start();
        } else {
            FlipboardManager.getPreferences().edit().putString("server_baseurl", shared.url()).commit();
        }
        return shared;
    }

    /** Runs the action while the io scheduler holds its work back, then lets that work run, as on a slow network. */
    public static void withIoHeldBack(Runnable action) {
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            action.run();
        } finally {
            RxJavaHooks.setOnIOScheduler(null);
        }
        io.triggerActions();
    }

    /** Runs the main looper until the condition holds, for at most 30 s (CI machines may be busy). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many requests the server answered as "METHOD /path -> status". */
    public static long count(FlapServer server, String request) {
        return server.requests().stream().filter(request::equals).count();
    }
}
