package flipboard.model;

import com.google.gson.annotations.SerializedName;

/**
 * A drawer row that opens a section. remoteid is kept as the server sends it (a string or a
 * number), so callers use its toString().
 */
public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public Object remoteid;
    public String sectionTitle;
    public String imageURL;
    /**
     * "private" is a Java keyword, so the JSON key is mapped onto _private.
     */
    @SerializedName("private")
    public boolean _private;
    public boolean enumerated;
}
