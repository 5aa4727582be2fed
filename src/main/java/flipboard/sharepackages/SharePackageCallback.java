/*
 * Takes a prepared SharePackage (text, image URI, short URL), starts the share in the target app
 * chosen by shareIntent's component, then submits a share usage event. Messaging apps get a fresh
 * ACTION_SEND intent carrying the text in two extras. WhatsApp gets a similar intent and a toast
 * if it cannot be started. Every other target reuses shareIntent, with subject and body built from
 * the feed item; components whose name contains "mail" get an HTML body with a link and footer.
 * All inputs are captured at construction, and call requires shareIntent to have a component set.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.ToastUtil;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AdUtils;

import java.util.Locale;
import rx.functions.Action1;

/**
 * As an Action1 it is invoked with the emitted value as an untyped Object; call casts it to
 * SharePackage, so any other type throws ClassCastException.
 */
public final class SharePackageCallback implements Action1 {
    final Intent shareIntent;
    final FlipboardActivity sourceActivity;
    final FeedItem feedItem;
    final Section section;
    final String navFrom;

    public SharePackageCallback(Intent shareIntent, FlipboardActivity sourceActivity, FeedItem feedItem, Section section, String navFrom) {
        this.shareIntent = shareIntent;
        this.sourceActivity = sourceActivity;
        this.feedItem = feedItem;
        this.section = section;
        this.navFrom = navFrom;
    }

    @Override
    public final void call(Object o) {
        SharePackage sp = (SharePackage) o;
        // The package name selects the branch below and is also recorded in the usage event at the
        // end; a missing component throws here.
        String packageName = shareIntent.getComponent().getPackageName();
        switch (packageName) {
            case "com.google.android.talk":
            case "com.google.android.apps.messaging":
            case "com.android.mms":
                Activity c = sourceActivity;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // By this point packageName has matched one of the three case labels above.
                if (packageName != null) {
                    sendIntent.setPackage(packageName);
                }
                // The text goes into both sms_body, read by SMS apps, and EXTRA_TEXT, so both
                // kinds of messaging app find it.
                sendIntent.putExtra("sms_body", sp.text);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sp.text);
                // With an image, the URI goes in as a stream and the type becomes image/jpeg; the
                // read-permission flag lets the receiving app open that URI.
                if (sp.imageUri != null) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, sp.imageUri);
                    sendIntent.setType("image/jpeg");
                } else {
                    sendIntent.setType("text/plain");
                }
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                c.startActivity(sendIntent);
                break;
            case "com.whatsapp":
                Activity whatsapp = sourceActivity;
                Intent whatsappIntent = new Intent();
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, sp.text);
                if (sp.imageUri != null) {
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, sp.imageUri);
                    whatsappIntent.setType("image/jpeg");
                } else {
                    whatsappIntent.setType("text/plain");
                }
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // In this branch a missing app is caught and shown as a toast, and call goes on to
                // submit the usage event.
                try {
                    whatsapp.startActivity(whatsappIntent);
                } catch (ActivityNotFoundException e) {
                    ToastUtil.show(sourceActivity, "WhatsApp is not installed.");
                }
                break;
            default:
                Intent intent = shareIntent;
                Activity activity = sourceActivity;
                FeedItem fi = feedItem;
                // Prefers the shortened link from the package and falls back to the item's source
                // URL.
                String shareURL = sp.shortURL != null ? sp.shortURL : fi.getSourceURL();

                intent.addFlags(524288); // Intent.FLAG_ACTIVITY_NEW_DOCUMENT

                // This bare URL is later replaced by the full message or HTML body.
                intent.putExtra(Intent.EXTRA_TEXT, shareURL);

                String subject = null;
                String title = null;

                // Status items get a subject from a three-argument format: a kind label (tweet for
                // Twitter, status update otherwise), the author name and the normalized service
                // name.
                if (fi.isStatus()) {
                    String fmt = activity.getString(R.string.tweet_by_name_on_service_format);
                    String authorName = fi.getAuthorDisplayName();
                    String serviceName = MathUtil.normalizeServiceName(fi.getService());
                    if ("twitter".equalsIgnoreCase(serviceName)) {
                        subject = StringUtil.format(fmt, activity.getString(R.string.tweet), authorName, serviceName);
                    } else {
                        subject = StringUtil.format(fmt, activity.getString(R.string.status_update), authorName, serviceName);
                    }
                } else {
                    // A null title becomes empty, so the subjects and section formats never print
                    // "null". Item kinds not matched below leave subject null, and no
                    // EXTRA_SUBJECT is added.
                    title = fi.getTitle();
                    if (title == null) {
                        title = "";
                    }
                    if (fi.isPost()) {
                        subject = StringUtil.format("%s: %s", activity.getString(R.string.article), title);
                    } else if (fi.isVideo()) {
                        subject = StringUtil.format("%s: %s", activity.getString(R.string.video), title);
                    } else if (fi.isImage()) {
                        subject = StringUtil.format("%s: %s", activity.getString(R.string.picture), title);
                    } else if (fi.isAlbum()) {
                        subject = StringUtil.format("%s: %s", activity.getString(R.string.album), title);
                    } else if (fi.isAudio()) {
                        subject = StringUtil.format("%s: %s", activity.getString(R.string.audio), title);
                    } else if (fi.isSection()) {
                        subject = StringUtil.format(activity.getString(R.string.you_might_like_section_on_flipboard_format), title);
                    }
                }
                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }

                String rawMessage = null;
                boolean htmlBody = false;
                // A component whose full name contains "mail" in any case is treated as an email
                // client and gets an HTML body from the excerpt. Every other target gets plain
                // text from the status text or the title.
                if (intent.getComponent().toString().toLowerCase(Locale.US).contains("mail")) {
                    String body = fi.getStrippedExcerptText();
                    if (!TextUtils.isEmpty(body)) {
                        intent.setType("text/html");
                        // Soft hyphens (U+00AD) are removed and the excerpt is capped at 300
                        // characters: a 450-character excerpt becomes its first 297 characters
                        // plus "...", exactly 300.
                        rawMessage = body.replaceAll("\u00ad", "");
                        if (rawMessage.length() > 300) {
                            rawMessage = StringUtil.format("%s...", rawMessage.substring(0, 297));
                        }
                    }
                    // htmlBody is set even when the excerpt is empty, so the mail client still
                    // gets the linked URL and footer; the intent type is then left as shareIntent
                    // had it.
                    htmlBody = true;
                } else {
                    rawMessage = fi.isStatus() ? fi.getPlainText() : fi.getTitle();
                    intent.setType("text/plain");
                }

                String message;
                // Three cases follow. With no text, only the link is sent (an anchor or the
                // section format for email). Text that still has content after HTML stripping gets
                // the link appended. Text that is only markup is sent as it is, without the link.
                if (TextUtils.isEmpty(rawMessage)) {
                    if (htmlBody) {
                        if (fi.isSection()) {
                            message = StringUtil.format(activity.getString(R.string.check_out_section_format), title, shareURL, shareURL);
                        } else {
                            message = StringUtil.format("<a href=%s>%s</a>", shareURL, shareURL);
                        }
                    } else {
                        message = shareURL;
                    }
                } else if (!ViewUtil.stripHtml(rawMessage, 0).isEmpty()) {
                    if (htmlBody) {
                        if (fi.isSection()) {
                            message = StringUtil.format(
                                    "%s<br/><br/>%s",
                                    StringUtil.format(activity.getString(R.string.check_out_section_format), title, shareURL, shareURL),
                                    rawMessage);
                        } else {
                            message = StringUtil.format("%s<br/><br/><a href=%s>%s</a>", rawMessage, shareURL, shareURL);
                        }
                    } else {
                        message = StringUtil.format("%s\n\n%s", rawMessage, shareURL);
                    }
                } else {
                    message = rawMessage;
                }

                // For email, the message and footer are joined with HTML breaks and converted by
                // Html.fromHtml into styled text. The image is attached only in this branch, so
                // other default targets never get EXTRA_STREAM.
                if (htmlBody) {
                    String emailBodyFooter = StringUtil.format(activity.getString(R.string.email_body_footer_format),
                            "http://flipboard.com", FlipboardManager.instance.getNowUrl());
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(StringUtil.format("%s<br/><br/>%s", message, emailBodyFooter)));
                    if (sp.imageUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, sp.imageUri);
                        // This overrides the text/html type set above whenever an image is
                        // attached.
                        intent.setType("image/jpeg");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                }

                activity.startActivity(intent);
        }

        // Runs after every branch, including a WhatsApp share whose app was missing. The category
        // is section for section items and item otherwise.
        UsageEvent event = AdUtils.createEvent(feedItem.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item,
                UsageEvent.EventAction.share, section, feedItem, packageName);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.submit();
    }
}
