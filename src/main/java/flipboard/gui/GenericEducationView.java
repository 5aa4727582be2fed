package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import flipboard.app.R;

/**
 * A card that teaches the user something and offers one action: a background picture, an icon, a
 * title, a line of text and a button. The education type says which lesson it shows; a subclass
 * fills the views for it (updateViews) each time the type is set.
 */
public abstract class GenericEducationView<T> extends FrameLayout {
    @BindView(R.id.education_background_image)
    protected ImageView backgroundImageView;
    @BindView(R.id.education_header_icon)
    protected ImageView headerIconView;
    @BindView(R.id.education_title)
    protected TextView titleTextView;
    @BindView(R.id.education_body)
    protected TextView bodyTextView;
    @BindView(R.id.education_button)
    protected TextView buttonView;
    protected T educationType;

    public GenericEducationView(Context context) {
        super(context);
        View.inflate(context, R.layout.generic_education_view, this);
        // The card's views come from its own layout, not from a layout that holds the card.
        onFinishInflate();
    }

    public void setEducationType(T educationType) {
        this.educationType = educationType;
        updateViews();
    }

    /** Fills the views for the current education type. */
    protected abstract void updateViews();
}
