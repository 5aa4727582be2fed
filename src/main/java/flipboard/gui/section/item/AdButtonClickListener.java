/*
 * Handles a tap on one ad button. It always records the click with the button's value and tracking
 * URLs, then either launches the ad's video or opens the button's click URL. The video path is
 * taken only when the button supports video and the owning group has video info.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.service.AdMetrics;
import flipboard.service.Section;
import flipboard.util.VideoLauncher;

import java.util.List;

final class AdButtonClickListener implements View.OnClickListener {
    final AdButtonGroup group;
    private final Ad.Button button;
    private final List<String> clickTrackingUrls;
    private final Section section;

    AdButtonClickListener(AdButtonGroup adButtonGroup, Ad.Button button, List<String> list, Section section) {
        this.group = adButtonGroup;
        this.button = button;
        this.clickTrackingUrls = list;
        this.section = section;
    }

    @Override
    public final void onClick(View view) {
        AdMetrics.trackClick(this.button.click_value, this.clickTrackingUrls, this.group.ad);
        if (this.button.video_supported && this.group.videoInfo != null) {
            // Without a video URL the click is still tracked, but nothing is opened.
            if (this.group.videoInfo.url != null) {
                VideoLauncher.startVideoAd(this.group.getContext(), this.group.videoInfo, this.section);
            }
        } else {
            // The group's context has to be a FlipboardActivity, or this cast throws
            // ClassCastException.
            FlipboardActivity flipboardActivity = (FlipboardActivity) this.group.getContext();
            Section section = this.section;
            AdButtonGroup adButtonGroup = this.group;
            AdMetrics.openClickUrl(flipboardActivity, section, adButtonGroup.ad, this.button.click_url);
        }
    }
}
