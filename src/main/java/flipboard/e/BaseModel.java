package flipboard.e;

/**
 * Second name of {@link flipboard.json.BaseModel}.
 */
public class BaseModel extends flipboard.json.BaseModel {
}
