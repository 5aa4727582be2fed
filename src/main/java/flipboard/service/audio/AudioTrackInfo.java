package flipboard.service.audio;

import flipboard.json.BaseModel;

/** A track to play: where its audio is, and what the player and its notification show of it. */
public class AudioTrackInfo extends BaseModel {
    public String url;
    public String title;
    public String artist;
    public String imageUrl;
    public String description;
}
