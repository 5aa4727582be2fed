package flipboard.gui.board;

import static flipboard.service.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.model.Magazine;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.StandInServer;
import flipboard.service.User;
import server.FlapServer;

/** Job 4: a magazine made (name and description), edited and deleted; the server's list follows. */
@RunWith(RobolectricTestRunner.class)
public class MagazineEditTest {

    private static FlapApi.Callback<Map<String, Object>> into(AtomicReference<Object> done) {
        return new FlapApi.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                done.set(result);
            }

            @Override
            public void onError(String errorMessage) {
                done.set(errorMessage);
            }
        };
    }

    @Test
    public void createEditAndDeleteChangeTheServersList() {
        FlapServer server = StandInServer.start();
        long uid = server.uid("grace");
        User user = new User(String.valueOf(uid));
        FlipboardManager.instance.switchUser(user);

        CreateCustomMagazineActivity create = Robolectric.buildActivity(CreateCustomMagazineActivity.class).setup().get();
        LinearLayout fields = (LinearLayout) ((ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("Gardens");
        ((EditText) fields.getChildAt(1)).setText("Green things");
        ((Button) fields.getChildAt(3)).performClick();
        idleUntil("the new magazine", create::isFinishing);
        assertEquals(1, server.magazines(uid).size());
        assertEquals("Green things", server.magazines(uid).get(0).get("description"));
        Magazine magazine = user.getMagazines().get(0);
        assertEquals("Gardens", magazine.title);
        assertEquals(String.valueOf(uid), magazine.author.userid);

        magazine.title = "Gardens and parks";
        AtomicReference<Object> done = new AtomicReference<>();
        user.updateMagazine(magazine, into(done));
        idleUntil("the edit", () -> done.get() != null);
        assertEquals("Gardens and parks", server.magazines(uid).get(0).get("title"));
        assertEquals("Green things", server.magazines(uid).get(0).get("description"));

        done.set(null);
        FlipboardManager.instance.new DeleteMagazineRequest(user).delete(magazine.magazineTarget, into(done));
        idleUntil("the delete", () -> done.get() != null);
        assertTrue(server.magazines(uid).isEmpty());
    }
}
