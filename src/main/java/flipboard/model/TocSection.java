package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.json.BaseModel;

/**
 * Describes a section the way the server and the sections table store it: its remote id, service,
 * titles, image and the author flags. A Section wraps one of these.
 */
public class TocSection extends BaseModel {
    private String remoteid;
    private String boardId;
    private String service;
    private String sectionTitle;
    private String title;
    private String description;
    private String imageUrl;
    private String feedType;
    private String userid;
    /**
     * "private" is a Java keyword, so the JSON key is mapped onto _private.
     */
    @SerializedName("private")
    private boolean _private;
    private boolean isFollowingAuthor;
    private boolean isBlockingAuthor;
    private String prominenceOverrideType;
    /** Added for another app through the library service (MessengerService), not by the user. */
    private boolean librarySection;
    /** For a board (smart magazine): the topic it is built on, or null. */
    private TocSection rootTopic;
    /** For a board: the sections it gathers. */
    private java.util.List<TocSection> subsections;

    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    public void setLibrarySection(boolean librarySection) {
        this.librarySection = librarySection;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public void setRemoteid(String remoteid) {
        this.remoteid = remoteid;
    }

    /**
     * The board id, for board sections; null for others.
     */
    public String getBoardId() {
        return boardId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public boolean get_private() {
        return _private;
    }

    public void set_private(boolean _private) {
        this._private = _private;
    }

    public boolean isFollowingAuthor() {
        return isFollowingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        isFollowingAuthor = followingAuthor;
    }

    public boolean isBlockingAuthor() {
        return isBlockingAuthor;
    }

    public void setBlockingAuthor(boolean blockingAuthor) {
        isBlockingAuthor = blockingAuthor;
    }

    /**
     * The item density the user chose for this section, or null to use the default.
     */
    public String getProminenceOverrideType() {
        return prominenceOverrideType;
    }

    /** The section's own layout density (high, low, smart), or null to follow the user's. */
    public void setProminenceOverrideType(String prominenceOverrideType) {
        this.prominenceOverrideType = prominenceOverrideType;
    }

    public TocSection getRootTopic() {
        return rootTopic;
    }

    public java.util.List<TocSection> getSubsections() {
        return subsections;
    }
}
