package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A section found by a search. category names the result group it belongs to; remoteid is kept
 * as the server sends it, so callers use its toString().
 */
public class SearchResultItem extends BaseModel {
    public String category;
    public Object remoteid;
    public String title;
    public String imageURL;
    public String service;
}
