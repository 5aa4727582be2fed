package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.json.JsonParser;

/** A person named with @ in a comment or caption: their screen name, and their user id once known. */
public class MentionLink extends BaseModel {
    public String screenname;
    public String userid;
    public String service;

    public MentionLink() {
    }

    public MentionLink(String screenname, String service) {
        this.screenname = screenname;
        this.service = service;
    }

    /** As the server takes it in a request: JSON. */
    @Override
    public String toString() {
        return JsonParser.toJson(this);
    }
}
