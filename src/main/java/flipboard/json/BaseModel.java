package flipboard.json;

/**
 * Base of the models that JsonParser reads and writes. A model prints as its JSON form, so
 * logging one shows what would be stored or sent.
 */
public class BaseModel {
    @Override
    public String toString() {
        return JsonParser.toJson(this);
    }
}
