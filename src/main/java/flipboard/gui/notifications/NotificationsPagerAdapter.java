/*
 * The pages are a fixed pair whose position and tab id match. getItem, getPageTitle and getCount
 * all go through tabIds, so reordering the puts reorders the pages. setPrimaryItem keeps the page
 * shown for callers.
 */
package flipboard.gui.notifications;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import flipboard.activities.BaseFragment;
import flipboard.app.AppInfo;
import flipboard.app.R;

/**
 * The notification subtabs: the user's notifications, then what was shared with them. tabIds maps
 * each page to the tab id that an intent can ask for (extra_notification_subtab).
 */
final class NotificationsPagerAdapter extends FragmentPagerAdapter {
    static final int TAB_NOTIFICATIONS = 0;
    static final int TAB_SHARED_WITH_YOU = 1;

    final SparseIntArray tabIds = new SparseIntArray();
    /** The page shown. */
    BaseFragment currentFragment;

    NotificationsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        tabIds.put(0, TAB_NOTIFICATIONS);
        tabIds.put(1, TAB_SHARED_WITH_YOU);
    }

    @Override
    public Fragment getItem(int position) {
        // Any tab id other than TAB_NOTIFICATIONS gives the shared page. FragmentPagerAdapter
        // calls this only for a page it does not already hold.
        return tabIds.get(position) == TAB_NOTIFICATIONS ? NotificationsFragment.newInstance() : SharedWithYouFragment.newInstance();
    }

    @Override
    public int getCount() {
        return tabIds.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return AppInfo.getApplication().getString(tabIds.get(position) == TAB_NOTIFICATIONS
                ? R.string.notifications_tab_title : R.string.shared_with_you_tab_title);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Every page must be a BaseFragment or this cast fails. The field stays null until the
        // pager first sets a primary page.
        currentFragment = (BaseFragment) object;
    }
}
