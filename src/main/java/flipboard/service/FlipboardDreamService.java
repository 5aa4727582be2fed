package flipboard.service;

import android.service.dreams.DreamService;
import android.view.Gravity;
import android.widget.TextView;

import flipboard.activities.FlipboardDreamSettings;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The daydream (screen saver): the titles of the stories in the user's sections, one after
 * another. Whether the sections are updated first is the user's choice in FlipboardDreamSettings:
 * on Wi-Fi only, always, or never.
 */
public class FlipboardDreamService extends DreamService {
    static final long STORY_MILLIS = 10000;
    final List<String> titles = new ArrayList<>();
    TextView storyView;
    int shown;

    private final Runnable nextStory = new Runnable() {
        @Override
        public void run() {
            if (!titles.isEmpty()) {
                storyView.setText(titles.get(shown++ % titles.size()));
            }
            storyView.postDelayed(this, STORY_MILLIS);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        storyView = new TextView(this);
        storyView.setGravity(Gravity.CENTER);
        storyView.setTextSize(28);
        setContentView(storyView);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        List<Section> sections = FlipboardManager.instance.getUser().getSections();
        if (shouldUpdate(FlipboardDreamSettings.loadFetchMode())) {
            SectionUpdater.refreshSections(sections, true);
        }
        titles.clear();
        for (Section section : sections) {
            for (FeedItem item : section.items) {
                if (item.getTitle() != null) {
                    titles.add(item.getTitle());
                }
            }
        }
        nextStory.run();
    }

    /** Whether the sections may be updated now, with this fetch mode. */
    static boolean shouldUpdate(FlipboardDreamSettings.FetchMode mode) {
        switch (mode) {
            case ALWAYS:
                return NetworkManager.isNetworkAvailable();
            case WIFI_ONLY:
                return NetworkManager.instance.isOnWifi();
            default:
                return false;
        }
    }

    @Override
    public void onDreamingStopped() {
        storyView.removeCallbacks(nextStory);
        super.onDreamingStopped();
    }
}
