package flipboard.model;

import flipboard.model.flapresponse.SectionSearchResponse;

/**
 * One category of search results, in /v1/social/sectionSearch's stream; the same shape as
 * {@link SectionSearchResponse}.
 */
public class SearchResultCategory extends SectionSearchResponse {
}
