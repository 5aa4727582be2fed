package flipboard.model;

import java.util.List;

/**
 * A row of the content drawer: a service, folder, section, account or header. getItemType()
 * tells which kind of row it is.
 */
public interface ContentDrawerListItem {
    String getName();

    String getDescription();

    String getIcon();

    boolean isVerified();

    boolean isDisabled();

    boolean isInvisible();

    void setIsInvisible(boolean isInvisible);

    String getTitle();

    void setTitle(String title);

    String getService();

    int getUnreadCount();

    boolean canEdit();

    List<ContentDrawerListItem> getChildren();

    boolean isFolder();

    boolean hideImageURL();

    int getItemType();

    String getStorageKey();

    int getAccountId();

    String getTitleSuffix();
}
