package flipboard.model;

import flipboard.json.BaseModel;

/**
 * An image or a text laid over a storyboard page: on which page of a multi-page item it goes
 * (targetMultipageIndex), where (alignments "top"/"bottom"/"center" and "left"/"right"/"center",
 * insets in dp), how large (the image's maximum size in dp, the text's font size in dp) and in
 * which font, and the URL that a tap on it opens.
 */
public class OverlayCustomizations extends BaseModel {
    public int targetMultipageIndex;
    public Image image;
    public String text;
    public String fontWeight;
    public String fontType;
    public float fontSize;
    public float lineHeightMultiple = 1f;
    public String clickOutURL;
    public String verticalAlignment;
    public String horizontalAlignment;
    public float leftInset;
    public float rightInset;
    public float topInset;
    public float bottomInset;
    public float imageMaxWidth;
    public float imageMaxHeight;
}
