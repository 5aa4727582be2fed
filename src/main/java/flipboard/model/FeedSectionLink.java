/*
 * Models a link to a section, author, profile, topic, magazine or similar target. It is filled
 * either by Gson, with the private field renamed through SerializedName, or from a Section or
 * FeedItem. Identity is the pair of type and remoteid compared without regard to case, and equals
 * and hashCode agree on that rule. Type checks and canShowSection compare exactly instead.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.json.BaseModel;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FeedSectionLink extends BaseModel {
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_SUBSECTION = "subsection";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_TEXT_LINK = "textLink";
    public static final String LINK_TYPE_FEATURE = "feature";
    public String remoteid;
    public String title;
    public Image image;
    @SerializedName("private")
    public boolean _private;
    public boolean isFollowingAuthor;
    public String type;
    public String userID;
    public String shortSummary;
    public String description;
    public String feedType;
    public String subhead;
    public String imageURL;
    public String username;
    public String sourceURL;
    public String service;
    public String linkType;
    public String referringText;

    /**
     * Because these are transient, Gson's default settings neither read nor write these display
     * hints.
     */
    public transient int linkColor;
    public transient boolean bold;

    public String verifiedType;

    public FeedSectionLink() {

    }

    /**
     * The Image gets only the TOC image URL, with its other constructor arguments null. The link
     * type comes from the caller rather than from the section.
     */
    public FeedSectionLink(Section section, @Type String type) {
        this.remoteid = section.tocSection.getRemoteid();
        this.title = section.getTitle();
        this.image = new Image(null, section.tocSection.getImageUrl(), null, null, null, null);
        this._private = section.tocSection.get_private();
        this.isFollowingAuthor = section.isFollowing();
        this.userID = section.tocSection.getUserid();
        this.type = type;
        this.service = section.getService();
    }

    public FeedSectionLink(FeedItem feedItem) {
        this.remoteid = feedItem.getRemoteid();
        this.title = feedItem.getTitle();
        if (feedItem.getAvailableImage() != null) {
            this.image = new Image(null, feedItem.getAvailableImage().getImage(), null, null, null, null);
        }
        this._private = feedItem.get_private();
        // remoteid must be assigned first because the followed-section lookup uses it. With no
        // matching section, isFollowingAuthor stays false.
        Section section = FlipboardManager.instance.getUser().findSection(remoteid);
        if (section != null) {
            this.isFollowingAuthor = section.isFollowing();
        }
        this.userID = feedItem.getUserid();
        this.description = feedItem.getDescription();
        this.type = feedItem.getFeedType();
        this.service = feedItem.getService();
    }

    public boolean canShowSection(String currentSectionID) {
        // A null remoteid, or one equal to the current section ID, hides the link. The comparison
        // is case-sensitive, so remoteid "abc" with current "ABC" still shows.
        return remoteid != null && !remoteid.equals(currentSectionID);
    }

    public boolean isType(@Type String type) {
        // A null type never matches, and this comparison is case-sensitive, unlike equals().
        return this.type != null && this.type.equals(type);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    public String getImage() {
        // imageURL takes precedence over the Image object; the result is null when both are
        // absent.
        return imageURL != null ? imageURL : image != null ? image.getImage() : null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o ||
                (o instanceof FeedSectionLink && this.type != null && this.remoteid != null && this.type.equalsIgnoreCase(((FeedSectionLink) o).type) && this.remoteid.equalsIgnoreCase(((FeedSectionLink) o).remoteid));
    }

    @Override
    public int hashCode() {
        if (type == null || remoteid == null) {
            // The identity hash keeps links without type or remoteid consistent with equals, which
            // matches such links only to themselves.
            return System.identityHashCode(this);
        }
        return 31 * caseInsensitiveHash(type) + caseInsensitiveHash(remoteid);
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Converting to upper then lower case mirrors how String.equalsIgnoreCase compares
            // characters, so strings equal under it hash alike. For example, "a" and "A" both hash
            // to 97, giving type "a" with remoteid "b" the hash 31 * 97 + 98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
