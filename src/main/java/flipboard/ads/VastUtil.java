package flipboard.ads;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import flipboard.model.MediaFile;
import flipboard.util.Log2;

/** Reads the video renditions out of a video ad's VAST document, and picks the one to play. */
public class VastUtil {

    /** The MediaFile entries of the document; none when it can't be read. */
    public static List<MediaFile> parse(String vast) {
        List<MediaFile> files = new ArrayList<>();
        if (vast == null) {
            return files;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vast));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "MediaFile".equals(parser.getName())) {
                    String type = parser.getAttributeValue(null, "type");
                    int width = parseInt(parser.getAttributeValue(null, "width"));
                    int height = parseInt(parser.getAttributeValue(null, "height"));
                    String url = parser.nextText().trim();
                    files.add(new MediaFile(url, type, width, height));
                }
            }
        } catch (Exception e) {
            Log2.main.warning("unreadable VAST document: %s", e);
        }
        return files;
    }

    /** The largest MP4 rendition with a known size, or null when there is none. */
    public static MediaFile selectMediaFile(List<MediaFile> files) {
        MediaFile best = null;
        for (MediaFile file : files) {
            if ("video/mp4".equals(file.type) && file.getWidth() > 0 && file.getHeight() > 0
                    && (best == null || file.getWidth() * file.getHeight() > best.getWidth() * best.getHeight())) {
                best = file;
            }
        }
        return best;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
