package flipboard.toolbox;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.Deflater;

public class UrlUtil {

    /**
     * Form/URL encoding in UTF-8; null gives "".
     */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host of a URL without "www.", or null when it has none.
     */
    public static String getHostName(String url) {
        String host = url == null ? null : android.net.Uri.parse(url).getHost();
        return host != null && host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * Compresses the bytes in the zlib format that HTTP's "Content-Encoding: deflate" names.
     */
    public static byte[] deflate(byte[] bytes) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(bytes.length / 2 + 64);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
