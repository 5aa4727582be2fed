package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.service.Section;

/**
 * A magazine of the user's. remoteid is its section id ("auth/..." for the user's own); a flip
 * into it is addressed to magazineTarget.
 */
public class Magazine extends BaseModel {
    public String remoteid;
    public String title;
    public String service;
    public String magazineTarget;
    public String magazineCategory;
    public String description;
    public String feedType;
    /** The cover picture, and its address. */
    public Image image;
    public String imageURL;
    public Author author;
    /** True for the magazines every user starts with. */
    public boolean magazineIsDefault;
    /** A magazine offered before it exists on the server: flipping into it creates it first. */
    public boolean isDummyMagazine;
    /** The link the magazine is made from, for a dummy magazine. */
    public String link;
    /** Whether contributors may invite others to contribute. */
    public boolean magazineContributorsCanInviteOthers;
    public Section.MagazineVisibility magazineVisibility = Section.MagazineVisibility.publicMagazine;

    /**
     * The remote id without its "auth/" prefix, e.g. "auth/flipboard/magazine%2F1" gives
     * "flipboard/magazine%2F1".
     */
    public String getAuthStrippedRemoteId() {
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring("auth/".length()) : remoteid;
    }

    /**
     * Only a private magazine is hidden from others.
     */
    public boolean isMagazineVisible() {
        return magazineVisibility != Section.MagazineVisibility.privateMagazine;
    }

    /** Who made the magazine. */
    public static class Author extends BaseModel {
        public String userid;
        public String authorDisplayName;
    }
}
