package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * Common fields of the drawer rows that come from the server's JSON. Subclasses report their
 * item type and override what differs.
 */
public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    public String service;
    /** Whether the row's icon is drawn clipped to a circle (an account's picture). */
    public boolean clipRound;
    private transient boolean invisible;

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
        invisible = isInvisible;
    }

    /** The row's title: its name, which a subclass may fill from other fields (a service's displayName). */
    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    /**
     * Rows from the server are not stored locally, so they have no storage key or account id.
     */
    @Override
    public String getStorageKey() {
        return null;
    }

    @Override
    public int getAccountId() {
        return 0;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }
}
