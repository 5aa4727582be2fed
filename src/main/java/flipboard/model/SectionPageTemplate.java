package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A page layout for a section's pages, found by its name.
 */
public class SectionPageTemplate extends BaseModel {
    public String name;
}
