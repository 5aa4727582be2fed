package flipboard.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import flipboard.json.JsonParser;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Without the server: the widgets' update alarm and the items they take. Apart from WidgetTest,
 * whose server must be the first the app talks to in its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetManagerTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshManager() {
        // the manager is kept for the JVM; each test's application gets its own
        FlipboardWidgetManager.instance = null;
    }

    @Test
    public void anIntervalStoredInSecondsKeepsItsAlarmAtEachReschedule() {
        FlipboardWidgetManager.getPreferences(app).edit().putInt("widget_updates", 900).commit();
        FlipboardWidgetManager.getInstance().rescheduleAlarm();
        FlipboardWidgetManager.getInstance().rescheduleAlarm();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(900000L, shadowOf(alarms).getNextScheduledAlarm().interval);
    }

    @Test
    public void anAlbumWhoseFirstPictureHasNoImageIsTaken() {
        FeedItem album = JsonParser.fromJson("{\"id\":\"album-1\",\"type\":\"album\",\"imageUrl\":\"http://localhost/a.jpg\","
                + "\"image\":{\"largeURL\":\"http://localhost/a.jpg\",\"original_width\":800,\"original_height\":600},"
                + "\"items\":[{\"id\":\"picture-1\",\"type\":\"image\"}]}", FeedItem.class);
        Section section = new Section("flipboard/topic%2Fphotos", "topic", "Photos", "flipboard", null, false);
        section.items = Collections.singletonList(album);
        FlipboardWidgetManager.getInstance().loadItems(section);
        assertTrue(FlipboardWidgetManager.getInstance().hasItems());
    }
}
