package flipboard.sharepackages;

import android.net.Uri;

import flipboard.json.BaseModel;

/** What goes to another app when an item is shared: the text with the item's link, and its image. */
public class SharePackage extends BaseModel {
    public String id;
    public String sourceURL;
    public String shortURL;
    public String text;
    /** A content link to the item's image, or null; not part of the package's JSON. */
    public transient Uri imageUri;
}
