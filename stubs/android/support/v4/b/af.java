// Stand-in: scrambled name for the support library's android.support.v4.app.NotificationCompat, with
// its Builder (d_2) and BigTextStyle (c_2), over the served classes.
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public final class af {
    private af() {
    }

    /**
     * NotificationCompat.Builder. Its fields d (mContentIntent), z (mColor) and F (mNotification,
     * of which the callers set contentView) are written directly; a() (build()) applies them.
     */
    public static class d_2 extends NotificationCompat.Builder {
        public PendingIntent d;
        public int z;
        public final Notification F = new Notification();

        public d_2(Context context) {
            super(context);
        }

        /** setSmallIcon(int). */
        public d_2 a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** setWhen(long). */
        public d_2 a(long when) {
            setWhen(when);
            return this;
        }

        /** setTicker(CharSequence). */
        public d_2 c(CharSequence ticker) {
            setTicker(ticker);
            return this;
        }

        /** build(). */
        public Notification a() {
            setContentIntent(d);
            setColor(z);
            if (F.contentView != null) {
                setContent(F.contentView);
            }
            return build();
        }
    }

    /** NotificationCompat.BigTextStyle. */
    public static class c_2 extends NotificationCompat.BigTextStyle {
        public c_2(d_2 builder) {
            super(builder);
        }

        /** bigText(CharSequence). */
        public c_2 a(CharSequence text) {
            bigText(text);
            return this;
        }
    }
}
