/*
 * Renders a pagebox as an education card and sends a tap to account creation, account settings,
 * follow suggestions or profile editing. setPagebox must be called before the card is shown or
 * tapped: it stores the group and its render hints and sets the education type. That type selects
 * the button label in updateViews and the screen that onClick opens. bind only records the
 * section's remote id, which goes into the tap usage event.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.app.R;
import flipboard.gui.GenericEducationView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.NavigationHelper;

public final class PageboxView extends GenericEducationView<String> implements View.OnClickListener, PageboxItem {
    private SidebarGroup.RenderHints renderHints;
    private String sectionId;
    private SidebarGroup pagebox;

    public PageboxView(Context context) {
        super(context);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        // The background image and the button share one onClick, so both act as the same target.
        backgroundImageView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    @Override
    public final void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
        // pagebox must not be null here, and onClick and updateViews later read both fields
        // without null checks.
        renderHints = pagebox.getPageboxHints();

        setEducationType(renderHints.type);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        // A null section leaves sectionId as it was, so the tap event may carry null or an earlier
        // section's id.
        if (section != null) {
            sectionId = section.tocSection.getRemoteid();
        }
    }

    @Override
    public final FeedItem getItem() {return null;}

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final View getChildView(int index) {
        return null;
    }

    @Override
    public final void setChildClickListener(int index, View.OnClickListener listener) {

    }

    @Override
    public final boolean isChildVisible(int index) {
        return false;
    }

    @Override
    public final boolean isPlayable() {return false;}

    @Override
    public final void onClick(View v) {
        if (educationType != null) {
            // The usage event is sent on every tap with a non-null type, before the switch, so it
            // is logged even for types the switch does not handle.
            UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.section_id, sectionId).set(UsageEvent.CommonEventData.display_style, renderHints.type).set(UsageEvent.CommonEventData.type, pagebox.usageType).set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex).submit();
            switch (educationType) {
                case "pageboxCreateAccount":
                    AccountLoginActivity.start(getContext(), false, "pagebox");
                    break;
                case "pageboxAddService":
                    String title = getResources().getString(R.string.your_accounts);
                    Intent intent = GenericFragmentActivity.a(getContext(), title, 2, "pagebox");
                    getContext().startActivity(intent);
                    break;
                case "pageboxFindFriends":
                    NavigationHelper.openFollowSuggestions(getContext(), FlipboardManager.instance.getUser().uid, "pagebox");
                    break;
                case "pageboxCompleteProfile":
                    intent = new Intent(getContext(), UpdateAccountActivity.class);
                    getContext().startActivity(intent);
                    break;
            }
        }
    }

    @Override
    protected final void updateViews() {
        int res = 0;
        // educationType must be non-null here, since switching on a null String throws
        // NullPointerException.
        switch (educationType) {
            case "pageboxCreateAccount":
                res = R.string.edu_create_an_account_button;
                break;
            case "pageboxAddService":
                res = R.string.edu_add_social_account_button;
                break;
            case "pageboxFindFriends":
                res = R.string.edu_find_friends_button;
                break;
            case "pageboxCompleteProfile":
                res = R.string.edit_profile;
                break;
        }
        titleTextView.setText(pagebox.title);
        bodyTextView.setText(pagebox.description);
        // An unrecognized type leaves res at 0, which clears the button text instead of keeping an
        // earlier label.
        if (res != 0) {
            buttonView.setText(res);
        } else {
            buttonView.setText("");
        }

        // The background image comes from the render hints on each update; the header icon is
        // always the fixed app logo.
        ImageManager.with(getContext()).load(renderHints.backgroundImage).into(backgroundImageView);
        headerIconView.setImageResource(R.drawable.appwidget_f_logo);
    }
}
