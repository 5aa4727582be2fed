package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * A search answer grouped by category.
 */
public class SearchResultStream extends BaseModel {
    public List<SearchResultCategory> stream;
}
