/*
 * Declares, for Retrofit, the ad server's four GET endpoints under ads/, each answered as an
 * Observable of FlintObject: a query for ads, then impression, click and metric reports. Retrofit
 * builds each call's query string from the annotated arguments. Boxed arguments (Long, Integer,
 * Boolean) left null are dropped from it, and each keyword becomes its own keywords parameter.
 */
package flipboard.service;

import java.util.List;

import flipboard.model.FlintObject;
import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The calls to the ad server (Flint), made through Retrofit by {@link AdNetwork}, which adds the
 * device, user and advertising parameters to each.
 */
public interface FlintNetwork {
    /** The ads for a place in a section; no ads when the server holds none for it. */
    @GET("ads/query")
    Observable<FlintObject> adQuery(@Query("section_id") String sectionId, @Query("section_type") String sectionType,
                                    @Query("keywords") List<String> keywords, @Query("number_of_groups") int numberOfGroups,
                                    @Query("region") String region, @Query("placement_id") String placementId,
                                    @Query("min_video_duration") String minVideoDurationSeconds,
                                    @Query("max_video_duration") String maxVideoDurationSeconds,
                                    @Query("min_time_between_muted_auto_refreshes") Long minTimeBetweenMutedAutoRefreshes,
                                    @Query("position") Integer position, @Query("ad_network") String adNetwork,
                                    @Query("search_language") String searchLanguage, @Query("max_ad_display_count") Integer maxAdDisplayCount,
                                    @Query("content_type") String contentType, @Query("frequency_capping") Boolean frequencyCapping,
                                    @Query("refresh") Boolean refresh);

    /**
     * Reports an impression: the value and event go as given, and ts, a primitive long, is always
     * in the query.
     */
    @GET("ads/impression")
    Observable<FlintObject> adImpression(@Query("impression_value") String value, @Query("event") String event, @Query("ts") long timestamp);

    /**
     * Reports a click with its value; the timestamp, a primitive, is always sent.
     */
    @GET("ads/click")
    Observable<FlintObject> adClick(@Query("click_value") String value, @Query("ts") long timestamp);

    /**
     * The two times are primitives and always sent, while minCoverage, engagementCount and
     * expandMode go only when non-null, so a metric can omit them.
     */
    @GET("ads/metric")
    Observable<FlintObject> adMetric(@Query("metric") String metric, @Query("viewability_time") long viewabilityTime,
                                     @Query("total_view_time") long totalViewTime, @Query("min_coverage") Integer minCoverage,
                                     @Query("engagement_count") Integer engagementCount, @Query("expand_mode") Integer expandMode);
}
