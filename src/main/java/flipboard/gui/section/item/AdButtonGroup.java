package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import flipboard.model.Ad;
import flipboard.service.Section;

import java.util.List;

/**
 * The buttons over an ad, one for each button the ad names; a tap on one is reported and opens the
 * ad's video or the button's link (see {@link AdButtonClickListener}).
 */
public class AdButtonGroup extends LinearLayout {
    Ad ad;
    Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonInfo(Section section, Ad.ButtonInfo buttonInfo, List<String> clickTrackingUrls) {
        removeAllViews();
        if (buttonInfo.buttons == null) {
            return;
        }
        for (Ad.Button button : buttonInfo.buttons) {
            Button view = new Button(getContext());
            view.setText(button.text);
            view.setOnClickListener(new AdButtonClickListener(this, button, clickTrackingUrls, section));
            addView(view);
        }
    }

    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }
}
