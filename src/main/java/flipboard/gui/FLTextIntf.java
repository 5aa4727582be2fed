package flipboard.gui;

/** A view of the app that shows a text (the text views, whichever class they are). */
public interface FLTextIntf {
    void setText(CharSequence text);
}
