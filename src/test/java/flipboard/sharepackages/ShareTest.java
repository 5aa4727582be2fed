package flipboard.sharepackages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import flipboard.activities.FlipboardActivity;
import flipboard.json.JsonParser;
import flipboard.model.FeedItem;
import flipboard.service.StandInServer;
import rx.android.schedulers.AndroidSchedulers;
import server.FlapServer;

/** The share package goes to the chosen app's send intent in the form that app takes. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    FlipboardActivity activity;

    /** Builds the item's package and hands it to the callback for the chosen app, as the share sheet does. */
    Intent share(FeedItem item, String packageName, String className) {
        Intent chosen = new Intent(Intent.ACTION_SEND).setType("text/plain").setComponent(new ComponentName(packageName, className));
        SharePackageCallback callback = new SharePackageCallback(chosen, activity, item, null, "test");
        SharePackageHelper.fetchImageUri(activity, null, item, false).map(uri -> {
            SharePackage sp = new SharePackage();
            sp.imageUri = (Uri) uri;
            return sp;
        }).flatMap(SharePackageHelper.createSharePackage(activity, null, item)).observeOn(AndroidSchedulers.mainThread()).subscribe(callback);
        Intent[] sent = new Intent[1];
        StandInServer.idleUntil("the share to " + packageName, () -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return sent[0];
    }

    /** Opens a screen to share from and gives an item with a title, a link to the server and an image. */
    FeedItem itemWithImage(FlapServer server) throws Exception {
        // Each test has its own data directory, while the file provider keeps for good the folders it
        // first read (on a device they never move): it is made to read them again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        File png = new File(activity.getCacheDir(), "octopus.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return JsonParser.fromJson("{\"id\":\"sci-02\",\"type\":\"post\",\"title\":\"Octopuses dream\",\"sourceURL\":\""
                + server.url() + "/article/sci-02\",\"image\":{\"mediumURL\":\"file://" + png.getAbsolutePath() + "\"}}", FeedItem.class);
    }

    @Test
    public void sendsThePackageInTheFormOfTheChosenApp() throws Exception {
        FlapServer server = StandInServer.shared();
        FeedItem withImage = itemWithImage(server);
        FeedItem textOnly = JsonParser.fromJson("{\"id\":\"sci-01\",\"type\":\"post\",\"title\":\"A comet returns\",\"sourceURL\":\""
                + server.url() + "/article/sci-01\"}", FeedItem.class);

        // Messaging: an SMS body with the title and the server's short link, and the image as a stream.
        Intent sms = share(withImage, "com.google.android.apps.messaging", "com.google.android.apps.messaging.ShareActivity");
        String shortLink = sms.getStringExtra("sms_body").substring("Octopuses dream ".length());
        assertTrue(shortLink, shortLink.startsWith(server.url() + "/s/"));
        assertEquals("com.google.android.apps.messaging", sms.getPackage());
        assertEquals("image/jpeg", sms.getType());
        assertTrue(((Uri) sms.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("sci-02.jpg"));

        // WhatsApp: text only when the item has no image.
        Intent whatsapp = share(textOnly, "com.whatsapp", "com.whatsapp.ContactPicker");
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("text/plain", whatsapp.getType());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).startsWith("A comet returns " + server.url() + "/s/"));
        assertNull(whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));

        // Others: the chosen component itself, with a subject naming the kind, and the title over the link.
        Intent other = share(withImage, "com.example.notes", "com.example.notes.NewNote");
        assertEquals("com.example.notes.NewNote", other.getComponent().getClassName());
        assertEquals("Article: Octopuses dream", other.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Octopuses dream\n\n" + shortLink, other.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSharedImageIsAContentLinkTheChosenAppMayRead() throws Exception {
        FeedItem withImage = itemWithImage(StandInServer.shared());
        Intent mail = share(withImage, "com.example.mail", "com.example.mail.Compose");
        Uri image = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is left open: Robolectric cannot close a provider's file on this Java.
        assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image)));
    }
}
