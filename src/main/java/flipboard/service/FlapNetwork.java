package flipboard.service;

import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.model.SectionListResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.SectionSearchResponse;
import flipboard.model.flapresponse.ShortenURLResponse;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import rx.Observable;

/**
 * The Flap API calls made through Retrofit (see {@link FlapRequests}). Paths follow FlapApi's
 * scheme, /v1/&lt;area&gt;/&lt;call&gt;/&lt;uid&gt;: the {uid} segment is filled in with the user id,
 * and the common parameters added, by FlapRequests' interceptors.
 */
public interface FlapNetwork {
    /** Search results, one entry per result category. */
    final class SectionSearchResult {
        public List<SectionSearchResponse> stream;
    }

    final class RelatedStories {
        public List<FeedItem> items;
    }


    @GET("v1/social/sectionSearch/{uid}")
    Observable<SectionSearchResult> sectionSearchByType(@Query("q") String query, @Query("categories") String type);

    @POST("v1/flipboard/uploadImage/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Body RequestBody image);

    @GET("v1/social/shortenSection/{uid}")
    Observable<ShortenURLResponse> shortenSection(@Query("sectionid") String sectionId, @Query("title") String title,
                                                  @Query("imageURL") String imageUrl, @Query("event") String event);

    @GET("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Query("url") String url);

    @GET("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Query("url") String url);

    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> oids, @Query("global") Boolean global);

    /** A comment on the item (oid), or a reply within a comment thread when parentCommentId is set. */
    @GET("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Object>> comment(@Query("oid") String oid, @Query("text") String text,
                                                 @Query("mentions") List<MentionLink> mentions, @Query("parentCommentId") String parentCommentId);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid, @Query("section") String sectionId, @Query("url") String url,
                                                  @Query("type") String type, @Query("commentid") String commentId);

    /** A vote (up or down) on a comment. */
    @GET("v1/social/voteComment/{uid}")
    Observable<FlipboardBaseResponse> voteComment(@Query("commentid") String commentId, @Query("vote") String vote);

    /** Blocks the users on the service: their items and comments are no longer shown to the user. */
    @GET("v1/social/block/{uid}")
    Observable<FlipboardBaseResponse> block(@Query("serviceUserid") List<String> userIds, @Query("service") String service);

    @GET("v1/social/unblock/{uid}")
    Observable<FlipboardBaseResponse> unblock(@Query("serviceUserid") List<String> userIds, @Query("service") String service);

    /** Reports a magazine (section), or an item in a section, as inappropriate. */
    @GET("v1/social/flagItem/{uid}?type=magazine")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String sectionId, @Query("nav_from") String navFrom);

    /** Reports an item (oid, url) in a section; type tells why ("offensive", "nsfw", "offtopic", ...). */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String sectionId, @Query("url") String url,
                                               @Query("type") String type);

    /**
     * The user wants less of something in a section: type "url" with a source domain, or "topic"
     * with a topic's remote id; undo takes it back.
     */
    @GET("v1/social/negativePreferences/{uid}")
    Observable<FlipboardBaseResponse> negativePreferences(@Query("type") String type, @Query("value") String value,
                                                          @Query("section") String sectionId, @Query("timestamp") long timestamp,
                                                          @Query("undo") boolean undo);

    /** A config file; answers 304 when the copy named by the conditions is still current. */
    @GET("v1/static/{name}")
    Call<ResponseBody> fetchStaticFile(@Path("name") String name, @Header("If-None-Match") String eTag,
                                       @Header("If-Modified-Since") String lastModified, @Query("lang") String lang,
                                       @Query("locale") String locale);

    @GET("v1/curator/boardInfo/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardid") String boardId);

    /** The users who follow the user (serviceUserid), each as a link to their profile. */
    @GET("v1/social/followers/{uid}")
    Observable<FlapObjectResult<List<FeedSectionLink>>> getFollowers(@Query("serviceUserid") String userId);

    /** A new board of the user's made from the topics; the result holds its toc entry. */
    @GET("v1/curator/createBoard/{uid}")
    Observable<FlapObjectResult<TocSection>> createBoard(@Query("title") String title, @Query("rootTopicId") String rootTopicId,
                                                        @Query("topicIds") List<String> topicIds);

    @GET("v1/curator/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /** Accepts an invite to contribute to the magazine with this target. */
    @GET("v1/curator/acceptInviteToContribute/{uid}")
    Observable<FlapObjectResult<Object>> acceptInviteToContribute(@Query("target") String magazineTarget, @Query("inviteToken") String inviteToken);

    /** The sections a magazine's content guide offers: the other magazines of its author. */
    @GET("v1/curator/contentGuide/{uid}")
    Observable<SectionListResult> getContentGuide(@Query("sectionid") String sectionId);

    /** A magazine section's details (title, description, author, visibility); the result is the magazine. */
    @GET("v1/curator/magazineInfo/{uid}")
    Observable<FlapObjectResult<Magazine>> getMagazineInfo(@Query("sectionid") String sectionId);

    /** A new magazine of the user's; the result holds the magazine the server made. */
    @GET("v1/curator/createMagazine/{uid}")
    Observable<FlapObjectResult<Magazine>> createMagazine(@Query("title") String title, @Query("description") String description,
                                                          @Query("magazineVisibility") String visibility, @Query("magazineCategory") String category);

    /** Sets a magazine's visibility, title, description and whether contributors may invite others. */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String target, @Query("value") String visibility, @Query("value") String title,
                                                     @Query("value") String description, @Query("value") boolean contributorsCanInvite);

    /** Places the magazine after the magazine named by after, or first when after is null. */
    @GET("v1/curator/moveMagazine/{uid}")
    Observable<FlipboardBaseResponse> moveMagazine(@Query("magazine") String target, @Query("after") String after);

    @GET("v1/curator/destroyBoard/{uid}")
    Observable<FlipboardBaseResponse> destroyBoard(@Query("boardid") String boardId);

    /** serviceIds names the services the like is also shared to, or is null. */
    @GET("v1/social/like/{uid}")
    Observable<FlapObjectResult<Object>> likeItem(@Query("oid") String oid, @Query("serviceIds") String serviceIds);

    @GET("v1/social/unlike/{uid}")
    Observable<FlapObjectResult<Object>> unlikeItem(@Query("oid") String oid, @Query("serviceIds") String serviceIds);

    @GET("v1/social/relatedStories/{uid}")
    Observable<RelatedStories> getRelatedStories(@Query("sectionid") String sectionId);

    @GET("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(@Query("message") String message, @Query("service") String service, @Query("url") String url,
                                                 @Query("sectionid") String sectionId, @Query("target") List<String> targets,
                                                 @Query("mentions") List<MentionLink> mentions);

    @GET("v1/social/getState/{uid}")
    Observable<UserState> getUserState(@Query("type") String type);

    /** Stores the state data over the revision held; the answer is the state the server now holds. */
    @retrofit2.http.FormUrlEncoded
    @POST("v1/social/putState/{uid}")
    Observable<UserState> putUserState(@Query("type") String type, @Query("revision") int revision, @retrofit2.http.Field("data") String data);

    /** The user as the server knows them: services, read-later services and magazines. */
    @GET("v1/flipboard/userInfo/{uid}")
    Observable<UserInfo> userInfo();

    /** Makes the user's profile private (only approved followers see it) or public again. */
    @GET("v1/flipboard/updateUserProfilePrivacy/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Query("privateProfile") boolean privateProfile);

    /** Changes the account's email address; the server asks the user to confirm the new one. */
    @GET("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult> updateEmail(@Query("email") String email);

    /**
     * The user's favorite sections, in their order, with the favorites version the server holds
     * (0 after a reset). Every favorites call names the version the app last saw.
     */
    @GET("v1/users/favorites/{uid}")
    Observable<FlapObjectResult<List<TocSection>>> getFavorites(@Query("version") int version);

    /** Adds a section to the favorites; data holds the added section (its "remoteid"). */
    @GET("v1/users/addFavorite/{uid}")
    Observable<FlapObjectResult<Object>> addFavorite(@Query("version") int version, @Query("sectionid") String remoteId,
                                                     @Query("title") String title, @Query("imageURL") String imageUrl);

    @GET("v1/users/removeFavorites/{uid}")
    Observable<FlapObjectResult<Object>> removeFavorites(@Query("version") int version, @Query("sectionid") List<String> remoteIds);

    /** Moves the favorite at position from to position to. */
    @GET("v1/users/moveFavorite/{uid}")
    Observable<FlapObjectResult<Object>> moveFavorite(@Query("version") int version, @Query("from") int from, @Query("to") int to);

    /**
     * The items of the sections (comma-separated ids), as a stream of JSON items. The body lists
     * the items the app already has (item=&lt;id&gt;&lt;hash&gt;&amp;...), which may come back abbreviated.
     */
    @Streaming
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> refreshFeeds(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh,
                                          @Query("limit") int limit, @Query("skip") String skip, @Query("apic") String apic,
                                          @Query("apiv") String apiv, @Query("apit") String apit, @Body RequestBody body);

    /** The items after pageKey (already encoded), as a stream of JSON items. */
    @Streaming
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> loadMoreForFeed(@Query("sections") String section, @Query("limit") int limit,
                                             @Query(value = "pageKey", encoded = true) String pageKey, @Query("apic") String apic,
                                             @Query("apiv") String apiv, @Query("apit") String apit);

    /** Stores the device's push registration id for the user, and removes it. */
    @GET("v1/flipboard/registerNotificationToken/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("token") String token);

    /** For the user given, not the current one: at a sign-out the request goes out once the user has changed. */
    @GET("v1/flipboard/unregisterNotificationToken/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Path("uid") String uid, @Query("token") String token);

    /** Whether a username is free to take. */
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<flipboard.model.flapresponse.CheckUsernameResponse> checkUsername(@Query("username") String username);
}
