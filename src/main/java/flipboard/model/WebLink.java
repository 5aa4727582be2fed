package flipboard.model;

import flipboard.json.BaseModel;

/**
 * A page on a service's web site that the app offers to open, under a title.
 */
public class WebLink extends BaseModel {
    public String title;
    public String url;

    public WebLink(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
