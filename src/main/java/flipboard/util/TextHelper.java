/*
 * Builds styled and clickable text for feed items and adjusts text to fit its views.
 * linkifySpannable is the core: it marks web URLs with colored URL spans and marks each section
 * link's referring text or title with a clickable span that opens that section, giving both the
 * same typeface. The linkify overloads and buildAuthorText only choose the color, typeface and
 * input for it. The remaining helpers shorten, flatten, size or append text, and the nested span
 * classes carry the typeface and color each span applies when measured or drawn.
 */
package flipboard.util;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import flipboard.usage.AdUtils;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public final class TextHelper {
    public static CharSequence buildAuthorText(FeedItem item, Section section, String from) {
        String text = item.getAuthorDisplayName();

        FeedSectionLink authorLink = item.getAuthorSectionLink();

        // No link is made when the item has no author link or when the link's remote ID contains
        // the current section's remote ID.
        if (authorLink == null || authorLink.remoteid.contains(section.tocSection.getRemoteid())) {
            return text;
        }

        return TextHelper.linkify(text, Collections.singletonList(authorLink), section, null, from);
    }

    public static CharSequence linkify(String text, List<FeedSectionLink> links,
                                       final Section section, final Ad ad, final String from) {
        return linkify(text, links, section, ad, from, ContextCompat.getColor(AppInfo.getApplication(), R.color.gray40), null);
    }

    public static CharSequence linkify(String text, List<FeedSectionLink> links,
                                       final Section section, final Ad ad, final String from, boolean onDarkBackground, Typeface typeface) {
        // White is chosen for dark backgrounds, gray40 otherwise; both resolve against the
        // application context.
        int clr = onDarkBackground ? R.color.white : R.color.gray40;
        return linkify(text, links, section, ad, from, ContextCompat.getColor(AppInfo.getApplication(), clr), typeface);
    }

    public static CharSequence linkify(String text, List<FeedSectionLink> links,
                                       final Section section, final Ad ad, final String from, final int linkColor, Typeface typeface) {
        // Null text yields an empty string; any other text is wrapped and has URL linking turned
        // on.
        if (text == null) {
            text = "";
        } else {
            return linkifySpannable(new SpannableString(text), links, section, ad, from, linkColor, true, typeface);
        }
        return text;
    }

    public static CharSequence linkifySpannable(SpannableString spannableString, List<FeedSectionLink> links, final Section section, final Ad ad, final String from, final int linkColor, boolean linkifyUrls, Typeface typeface) {
        if (spannableString == null) {
            return "";
        } else {
            String text = spannableString.toString();
            if (typeface == null) {
                typeface = FlipboardManager.getMediumTypeface();
            }
            if (linkifyUrls) {
                Matcher matcher = Patterns.WEB_URL.matcher(text);
                // Every web URL match gets a URL span in the link color and the typeface span over
                // the same range.
                while (matcher.find()) {
                    String url = matcher.group();
                    spannableString.setSpan(new ColoredUrlSpan(url, linkColor) {
                        @Override
                        public final void updateDrawState(TextPaint ds) {
                            ds.setColor(this.color);
                        }
                    }, matcher.start(), matcher.end(), 0);
                    spannableString.setSpan(new TypefaceSpan(typeface), matcher.start(), matcher.end(), 0);
                }
            }

            if (links != null) {
                for (final FeedSectionLink link : links) {
                    if (link.referringText != null || link.title != null) {
                        int start = 0, end = 0;
                        // Referring text is preferred over title, and only its first occurrence is
                        // linked; for "Read more on Tech" with referring text "Tech", start is 13
                        // and end holds the length 4, so the span covers 13 to 17.
                        if (link.referringText != null) {
                            start = text.indexOf(link.referringText);
                            end = link.referringText.length();
                        } else if (link.title != null) {
                            start = text.indexOf(link.title);
                            end = link.title.length();
                        }
                        if (start >= 0) {
                            // A link's own nonzero color overrides the color passed in.
                            spannableString.setSpan(new ColoredClickableSpan(link.linkColor != 0 ? link.linkColor : linkColor) {
                                @Override
                                public final void onClick(View widget) {
                                    // Clicks are ignored while FlipboardManager blocks clicks;
                                    // otherwise the section is looked up for the link, tagged with
                                    // the ad's ID and title and the current section's remote ID
                                    // when present, and opened.
                                    if (!FlipboardManager.isClickBlocked()) {
                                        Section section2 = FlipboardManager.instance.getUser().getSectionForLink(link);
                                        if (ad != null) {
                                            section2.fetchCount = ad.ad_id;
                                            section2.secondaryTitle = AdUtils.getAdTitle(ad);
                                        }
                                        if (section != null) {
                                            section2.subtitle = section.tocSection.getRemoteid();
                                        }
                                        NavigationHelper.openSection(widget.getContext(), section2, from);
                                    }
                                }

                                @Override
                                public final void updateDrawState(TextPaint ds) {
                                    ds.setColor(this.color);
                                }
                            }, start, start + end, 0);
                            spannableString.setSpan(new TypefaceSpan(typeface), start, start + end, 0);
                        }
                    }
                }
            }
            return spannableString;
        }
    }

    public static void ellipsize(TextView textView) {
        CharSequence text = textView.getText();
        // Only SpannedString text that wraps past one line is cut: if line one's visible text ends
        // at 40, 37 characters are kept and an ellipsis is appended, and the concatenation turns
        // the result into a plain String.
        if (text instanceof SpannedString) {
            SpannedString span = (SpannedString) text;
            int lc = textView.getLineCount();
            if (lc > 1) {
                Layout layout = textView.getLayout();
                int end = layout.getLineVisibleEnd(0);
                text = span.subSequence(0, end - 3) + "\u2026";
                textView.setText(text);
            }
        }
    }

    public static String flattenText(String s) {
        String tail = null;
        // Only the first 80 characters are flattened; the tail beyond them keeps its line breaks
        // and tabs.
        if (s.length() > 80) {
            tail = s.substring(80, s.length());
            s = s.substring(0, 80);
        }
        // "\r\n" is replaced before "\n", so a Windows line break becomes one space rather than
        // two.
        s = s.replace("\r\n", " ").replace("\n", " ").replace("\t", " ");
        return tail != null ? s + tail : s;
    }

    public static boolean fitsWithin(int width, int height, int length, int maxLines, int textSize, float textLeading) {
        // Rough estimate of about 1.8 characters per pixel of width per pixel of text size: width
        // 300 and size 18 give 30 characters per line, so length 75 needs 3 lines, which fit if
        // maxLines is at least 3 and height is at least 3 times (18 plus leading).
        int charsPerLine = (int) (width * 1.8 / textSize);
        int lines = (int) Math.ceil(length / (float) charsPerLine);
        if (lines <= maxLines) {
            return lines * (textSize + textLeading) <= height;
        }
        return false;
    }

    public static void shrinkTextToFit(TextView textView, CharSequence text, int width, int minTextSize, float textLeading, BoringLayout.Metrics metrics) {
        while (true) {
            // Stops once the text is not a single simple line (isBoring returns null) or its
            // measured width fits; otherwise the size drops by textLeading per pass, clamped at
            // minTextSize, where the loop also ends.
            BoringLayout.Metrics boring = BoringLayout.isBoring(text, textView.getPaint(), metrics);
            if (boring == null || boring.width <= width) {
                break;
            } else {
                float size = Math.max(minTextSize, textView.getTextSize() - textLeading);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                if (size <= minTextSize) {
                    break;
                }
            }
        }
    }

    public static void enableLinkMovement(TextView textView) {
        MovementMethod method = textView.getMovementMethod();
        // The link movement method is installed only if the view doesn't already have one and its
        // links are clickable.
        if ((method == null || !(method instanceof LinkMovementMethod)) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static SpannableStringBuilder appendSpan(SpannableStringBuilder builder, String text, ClickableSpan span) {
        int pos = builder.length();
        builder.append(text);
        // The span covers only the appended text; INCLUSIVE_EXCLUSIVE means text inserted at its
        // start joins the span while text inserted at its end does not.
        builder.setSpan(span, pos, pos + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder appendStyled(SpannableStringBuilder builder, String text, Typeface typeface) {
        int pos = builder.length();
        builder.append(text);
        builder.setSpan(new TypefaceSpan(typeface), pos, pos + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Sets the typeface both when text is measured and when it is drawn, so widths match what is
     * painted.
     */
    public static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint ds) {
            this.applyTypeface(ds, this.typeface);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            this.applyTypeface(ds, this.typeface);
        }

        public void applyTypeface(TextPaint paint, Typeface tf) {
            int oldStyle;

            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            // Styles the old paint typeface had but the new one lacks are faked: an old
            // bold-italic (3) over a plain new typeface (0) gives 3, so both fake bold and a -0.25
            // skew are applied.
            int fake = oldStyle & ~tf.getStyle();

            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Lets a link's color be changed after the span is created; the spans read the stored color
     * when they draw.
     */
    public interface ColorHolder {
        void setColor(int linkColor);
    }

    public static class ColoredUrlSpan extends URLSpan implements ColorHolder {
        int color;

        public ColoredUrlSpan(String url, int linkColor) {
            super(url);
            this.color = linkColor;
        }

        @Override
        public String getURL() {
            String url = super.getURL();
            String scheme = Uri.parse(url).getScheme();
            if (TextUtils.isEmpty(scheme)) {
                url = "https://" + url;
            }
            return url;
        }

        @Override
        public final void setColor(int linkColor) {
            this.color = linkColor;
        }
    }

    public abstract static class ColoredClickableSpan extends ClickableSpan implements ColorHolder {
        int color;

        public ColoredClickableSpan(int linkColor) {
            this.color = linkColor;
        }

        @Override
        public final void setColor(int linkColor) {
            this.color = linkColor;
        }

        public final int getColor() {
            return this.color;
        }
    }

}
