package flipboard.activities;

import android.os.Bundle;

import flipboard.gui.item.WebDetailView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * The detail screen, a WebDetailView. Opened for a web page (extra "detail_open_url"), it shows
 * the page, its requests checked against the ad block list; links of the app followed in it open in
 * the app, others on this screen. Opened for an item (extra "extra_current_item" of the user's
 * section "sid"), it shows the item's page (its sourceURL, or its AMP version). Extra
 * "use_wide_viewport" (default true) lays a page out at its full desktop width.
 */
public class DetailActivity extends FlipboardActivity {
    /** The item shown, when opened for an item. */
    public FeedItem item;

    /** Sets up an item's detail view on this screen: the item is the one shown, its title the toolbar's (phones). */
    public static void setupDetailView(flipboard.gui.item.DetailView view, FeedItem item, DetailActivity activity) {
        activity.item = item;
        android.support.v7.widget.Toolbar toolbar = view.findViewById(flipboard.app.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(item.getTitle());
        }
    }

    /** Usage: an item's screen opened (item/enter), from the section and place named by navFrom. */
    public static void trackItemOpen(FeedItem item, Section section, String navFrom) {
        flipboard.toolbox.usage.UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.enter, flipboard.toolbox.usage.UsageEvent.EventCategory.item)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section != null ? section.getRemoteId() : null)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.item_id, item != null ? item.getId() : null)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /**
     * Usage: an item's screen closed (item/exit) after timeSpent ms, closedByFlip telling whether it was flipped
     * away, with the item's views and pages seen and any extra data.
     */
    public static void trackItemClose(FeedItem item, Section section, boolean closedByFlip, int viewCount, int pageCount, long timeSpent, java.util.Map<String, Object> extra) {
        flipboard.toolbox.usage.UsageEvent event = flipboard.toolbox.usage.UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.item)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section != null ? section.getRemoteId() : null)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.item_id, item != null ? item.getId() : null)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.method, closedByFlip ? "flip" : "back")
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.view_count, viewCount)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.page_num, pageCount)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.time_spent, timeSpent);
        if (extra != null) {
            for (java.util.Map.Entry<String, Object> entry : extra.entrySet()) {
                event.set(entry.getKey(), entry.getValue());
            }
        }
        event.submit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("detail_open_url");
        if (url == null) {
            Section section = FlipboardManager.instance.getUser().findSection(getIntent().getStringExtra("sid"));
            item = section != null ? section.findItemById(getIntent().getStringExtra("extra_current_item")) : null;
            url = item != null ? item.getSourceURL() : null;
        }
        if (item != null && url != null) {
            WebDetailView itemView = new WebDetailView(this, item);
            if (itemView.getWebView() != null) {
                itemView.getWebView().getSettings().setUseWideViewPort(getIntent().getBooleanExtra("use_wide_viewport", true));
            }
            setContentView(itemView);
        } else if (url != null) {
            // A page of its own: its requests are checked against the ad block list.
            WebDetailView detailView = new WebDetailView(this, true);
            detailView.getWebView().getSettings().setUseWideViewPort(getIntent().getBooleanExtra("use_wide_viewport", true));
            setContentView(detailView);
            detailView.loadUrl(url);
        }
    }
}
