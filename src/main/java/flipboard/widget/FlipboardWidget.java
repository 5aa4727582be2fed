package flipboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import flipboard.app.R;

import java.util.Arrays;

/**
 * Base of the home-screen widgets. Each update shows the next of the widget manager's cover
 * stories items in each widget (or why there is none), and a tap opens the app marked as launched
 * from the widget.
 */
public abstract class FlipboardWidget extends AppWidgetProvider {
    public static final String EXTRA_TYPE = "widget_type";
    public static final String EXTRA_METHOD = "widget_method";

    /** The widget's RemoteViews layout. */
    abstract int getLayout();

    /** The widget's kind, as usage reports it ("small", "medium"). */
    abstract String getType();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
        // Only this provider's own widgets: an update sent to the other kind of widget is not ours.
        int[] own = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
        Arrays.sort(own);
        for (int id : appWidgetIds) {
            if (Arrays.binarySearch(own, id) >= 0) {
                appWidgetManager.updateAppWidget(id, buildViews(context, manager, id));
            }
        }
        manager.rescheduleAlarm();
    }

    private RemoteViews buildViews(Context context, FlipboardWidgetManager manager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        FlipboardWidgetManager.WidgetItem shown = null;
        synchronized (manager) {
            if (!FlipboardWidgetManager.canShowWidgets()) {
                views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_sign_in));
            } else if (manager.items.isEmpty()) {
                views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_loading));
            } else {
                // Each update moves each widget on to the next item.
                int index = (manager.itemIndexes.get(widgetId, -1) + 1) % manager.items.size();
                manager.itemIndexes.put(widgetId, index);
                shown = manager.items.get(index);
                views.setTextViewText(R.id.widget_title, shown.item.getTitle());
            }
        }
        if (getLayout() == R.layout.widget_medium) {
            views.setTextViewText(R.id.widget_author, shown != null ? shown.item.getAuthorDisplayName() : null);
        }
        // The app's start screen, named as the manifest declares it.
        Intent intent = new Intent(context, flipboard.activities.LaunchActivity.class)
                .putExtra("launch_from", "widget")
                .putExtra(EXTRA_TYPE, getType())
                .putExtra(EXTRA_METHOD, shown != null ? "item" : "open")
                .putExtra("extra_opened_from_widget", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, widgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
