package flipboard.model.flapresponse;

import java.util.List;

import flipboard.json.BaseModel;
import flipboard.model.SearchResultItem;

/**
 * One category of a section search: the sections found in it.
 */
public class SectionSearchResponse extends BaseModel {
    public List<SearchResultItem> searchResultItems;
}
