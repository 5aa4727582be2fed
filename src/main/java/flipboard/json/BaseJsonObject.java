package flipboard.json;

/**
 * Second name of {@link BaseModel}, used by models written in Kotlin.
 */
public class BaseJsonObject extends BaseModel {
}
