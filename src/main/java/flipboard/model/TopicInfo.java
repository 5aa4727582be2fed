package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A topic or source the user may make a board of (the find-your-passion page lists them): its
 * section's remote id, title and service, and whether it is a topic (a board the server makes)
 * or a plain section.
 */
public class TopicInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String service;
    public boolean isTopic;

    public TopicInfo() {
    }

    public TopicInfo(String remoteid, String title, String service, boolean isTopic) {
        this.remoteid = remoteid;
        this.title = title;
        this.service = service;
        this.isTopic = isTopic;
    }
}
