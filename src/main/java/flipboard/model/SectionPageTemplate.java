package flipboard.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.json.BaseModel;

/**
 * A page layout for a section's pages, found by its name: the areas the page's items fill (as
 * fractions of the page, in portrait and in landscape), the kinds of item it suits (types), how
 * often it may come back (maxFrequency, as a share of the pages), and whether it may open a
 * section.
 */
public class SectionPageTemplate extends BaseModel {
    public String name;
    public String description;
    public List<Area> areas;
    public List<Area> landscapeAreas;
    public List<String> types;
    public float maxFrequency;
    public boolean allowedAsFirstPage = true;
    /** Whether a partner section that opens on its own front page (partnerFirstPage) may open with it. */
    public boolean allowedAsPartnerFirstPage = true;
    public boolean tweetList;

    /** One area of the page: where an item goes, and whether its picture may fill the area edge to edge. */
    public static class Area extends BaseModel {
        public float x;
        public float y;
        public float width;
        public float height;
        /** The area in landscape, when it differs from portrait. */
        public Area landscape;
        public boolean fullBleedPortrait;
        public boolean fullBleedLandscape;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getX(boolean portrait) {
            return portrait || landscape == null ? x : landscape.x;
        }

        public float getY(boolean portrait) {
            return portrait || landscape == null ? y : landscape.y;
        }

        public float getWidth(boolean portrait) {
            return portrait || landscape == null ? width : landscape.width;
        }

        public float getHeight(boolean portrait) {
            return portrait || landscape == null ? height : landscape.height;
        }

        public boolean getFullBleedPortrait() {
            return fullBleedPortrait;
        }

        public boolean getFullBleedLandscape() {
            return fullBleedLandscape;
        }
    }

    public String getName() {
        return name;
    }

    public List<Area> getAreas(boolean portrait) {
        if (areas == null) {
            return Collections.emptyList();
        }
        return portrait || landscapeAreas == null ? areas : landscapeAreas;
    }

    public int getNumberOfItems() {
        return areas == null ? 0 : areas.size();
    }

    public List<String> getTypes() {
        return types == null ? new ArrayList<String>() : types;
    }

    public boolean getTweetList() {
        return tweetList;
    }

    /** Whether the template may lay out a section's first page (partnerFirstPage: a partner's own front page). */
    public boolean isAllowedAsFirstPage(boolean partnerFirstPage) {
        return allowedAsFirstPage && (!partnerFirstPage || allowedAsPartnerFirstPage);
    }
}
