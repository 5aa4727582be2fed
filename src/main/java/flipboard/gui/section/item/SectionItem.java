package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item of a section on a page. Besides the item and the view, an item
 * view may offer child views for actions (by index), a playable state, a top offset and impression
 * tracking; what a view does not offer answers "none". Some views name the same member differently
 * (bind/setItem, getChildView/getViewForAction/getActionView, ...): each second name leads to the
 * first.
 */
public interface SectionItem {

    FeedItem getItem();

    View getView();

    /** Shows the item of the section. A view implements this or {@link #setItem}. */
    default void bind(Section section, FeedItem item) {
        setItem(section, item);
    }

    default void setItem(Section section, FeedItem item) {
        bind(section, item);
    }

    /** The child view for an action (an index of the page's actions), null when there is none. */
    default View getChildView(int index) {
        return null;
    }

    default View getViewForAction(int index) {
        return getChildView(index);
    }

    default View getActionView(int index) {
        return getChildView(index);
    }

    default void setChildClickListener(int index, View.OnClickListener listener) {
        View child = getChildView(index);
        if (child != null) {
            child.setOnClickListener(listener);
        }
    }

    default void setOnActionClickListener(int index, View.OnClickListener listener) {
        setChildClickListener(index, listener);
    }

    default void setActionClickListener(int index, View.OnClickListener listener) {
        setChildClickListener(index, listener);
    }

    default boolean isChildVisible(int index) {
        View child = getChildView(index);
        return child != null && child.getVisibility() == View.VISIBLE;
    }

    default boolean supportsAction(int index) {
        return isChildVisible(index);
    }

    default boolean isPlayable() {
        return false;
    }

    default boolean isFullBleed() {
        return false;
    }

    /** The page's header height above the item; true when the view uses it. */
    default boolean setTopOffset(int offset) {
        return false;
    }

    /** Whether the item is the active one (shown and playing); true when the view uses it. */
    default boolean setActive(boolean active) {
        return updateVisibility(active);
    }

    /** {@link #setActive} under a second name: whether the item is shown; returns whether it counts as visible. */
    default boolean updateVisibility(boolean visible) {
        return onPageVisibilityChanged(visible);
    }

    /** {@link #setActive} under a third name, as the ad tile calls it. */
    default boolean onPageVisibilityChanged(boolean visible) {
        return false;
    }

    /** Whether the page holding the item is the one shown; true when the view uses it. */
    default boolean setStoryBoardActive(boolean active) {
        return false;
    }

    /** Called when the item is shown (true) or hidden; returns whether it counted an impression. */
    default boolean trackImpression(boolean shown) {
        return false;
    }

    /** A view holding several entries: the entry's view, its click listener, whether it is enabled. */
    default View getViewAt(int index) {
        return null;
    }

    default void setOnItemClickListener(int index, View.OnClickListener listener) {
        View child = getViewAt(index);
        if (child != null) {
            child.setOnClickListener(listener);
        }
    }

    default boolean isItemEnabled(int index) {
        return getViewAt(index) != null;
    }

    default boolean isEmpty() {
        return getItem() == null;
    }
}
