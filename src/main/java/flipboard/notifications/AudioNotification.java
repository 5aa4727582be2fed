/*
 * Builds the media-control notification for an audio track as an Rx Observable. It first loads the
 * track's album art, or a bundled default, then maps that bitmap into a Notification whose
 * collapsed and expanded RemoteViews show title, artist and playback buttons. Each button fires a
 * PendingIntent to MediaPlayerService carrying an audio_action code, so taps are handled by the
 * service and not here. The constructor's ongoing and playing flags decide the ticker text and
 * whether the central button shows and sends play or pause. The Notification itself is assembled
 * inside the map step, so it only exists once the returned Observable emits.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import flipboard.activities.AudioPlayerActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.audio.AudioTrackInfo;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.util.ImageManager;
import flipboard.util.Log2;

import java.util.concurrent.TimeUnit;
import rx.Observable;
import rx.functions.Func1;

public final class AudioNotification extends Notification2 {
	/**
	 * Collapsed-view album art, scaled to 70 dp square; it is reassigned each time a notification
	 * is built from this instance.
	 */
	public Bitmap albumArt;
	boolean ongoing;
	AudioTrackInfo track;
	boolean playing;

	public AudioNotification(boolean ongoing, AudioTrackInfo track, boolean playing) {
		super(3);
		this.ongoing = ongoing;
		this.track = track;
		this.playing = playing;
	}

	@Override
	protected final Observable<Notification> buildNotification(final Context context) {
		// Logs whether building runs on the main thread; the logged value is null when no
		// FlipboardManager instance exists yet.
		Log2 log2 = log;
		Object[] objArr = new Object[1];
		objArr[0] = FlipboardManager.instance != null ? Boolean.valueOf(FlipboardManager.instance.isMainThread()) : null;
		log2.info("buildAndStartNOtification running on UI Thread ? %s", objArr);
		// Tapping the notification body opens AudioPlayerActivity, passing this notification's id
		// as extra_notification_id.
		Intent intent = new Intent(context, AudioPlayerActivity.class);
		intent.putExtra("extra_notification_id", id);
		final PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 268435456);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Single-line label used for the ticker and the big text: with artist "A" and title "T" it
		// reads "A - T"; with no artist it is just the title.
		final String music = this.track.artist != null ? this.track.artist + " - " + this.track.title : this.track.title;
		// Pixel sizes of the art in the collapsed (70 dp) and expanded (125 dp) layouts; the image
		// is requested at the larger size and scaled down for the small one.
		final int displayedWidth = ViewUtil.dpToPx(70.0f, context);
		final int displayedWidth2 = ViewUtil.dpToPx(125.0f, context);
		// Falls back to the default artwork when there is no image or loading it fails
		Observable bitmapObservable = this.track.imageUrl != null ? ImageManager.with(context).load(this.track.imageUrl).getBitmap(displayedWidth2, displayedWidth2).timeout(5L, TimeUnit.SECONDS).onErrorReturn(new Func1() {
			@Override
			public final Object call(Object o) {
				return BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default);
			}
		}) : Observable.just(BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default));
		// The builder, PendingIntents and views are filled in only once the bitmap arrives,
		// because the RemoteViews need the art.
		return bitmapObservable.map(new Func1() {
			@Override
			public final Object call(Object o) {
				Bitmap bitmap = (Bitmap) o;
				builder.setContentIntent(activity);
				builder.setSmallIcon(R.drawable.flipboard_status_bar);
				builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
				builder.setWhen(System.currentTimeMillis());
				// Only ongoing notifications announce the track through the status-bar ticker.
				if (AudioNotification.this.ongoing) {
					builder.setTicker(music);
				}
				// The expanded text is the label alone, or the label, a blank line and the
				// description when a non-empty description exists.
				new NotificationCompat.BigTextStyle(builder).bigText(AudioNotification.this.track.description != null && AudioNotification.this.track.description.length() > 0 ? StringUtil.format("%s\n\n%s", music, AudioNotification.this.track.description) : music);
				Intent pauseIntent = new Intent(context, MediaPlayerService.class);
				pauseIntent.putExtra("audio_action", 1001);
				// Every action uses its own request code; PendingIntent matching ignores extras,
				// so intents differing only in audio_action would otherwise collapse into one
				// PendingIntent and every button would send the same action.
				PendingIntent pauseService = PendingIntent.getService(context, 62234, pauseIntent, 134217728);
				Intent playIntent = new Intent(context, MediaPlayerService.class);
				playIntent.putExtra("audio_action", 1004);
				PendingIntent playService = PendingIntent.getService(context, 62237, playIntent, 134217728);
				Intent nextIntent = new Intent(context, MediaPlayerService.class);
				nextIntent.putExtra("audio_action", 1002);
				PendingIntent nextService = PendingIntent.getService(context, 62235, nextIntent, 134217728);
				Intent previousIntent = new Intent(context, MediaPlayerService.class);
				previousIntent.putExtra("audio_action", 1003);
				PendingIntent previousService = PendingIntent.getService(context, 62236, previousIntent, 134217728);
				Intent closeIntent = new Intent(context, MediaPlayerService.class);
				closeIntent.putExtra("audio_action", 1005);
				PendingIntent closeService = PendingIntent.getService(context, 62238, closeIntent, 134217728);
				Intent specialIntent = new Intent(context, MediaPlayerService.class);
				specialIntent.putExtra("audio_action", 1006);
				PendingIntent specialService = PendingIntent.getService(context, 62239, specialIntent, 134217728);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_controls_notification_small);
				RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), R.layout.music_controls_notification);
				// Scaling is done without filtering; the small copy is kept on the instance, while
				// the large copy goes straight into the expanded view.
				AudioNotification.this.albumArt = Bitmap.createScaledBitmap(bitmap, displayedWidth, displayedWidth, false);
				remoteViews.setImageViewBitmap(R.id.image, AudioNotification.this.albumArt);
				remoteViews2.setImageViewBitmap(R.id.image, Bitmap.createScaledBitmap(bitmap, displayedWidth2, displayedWidth2, false));
				// Before API level 21, the special button's icon gets a color filter applied
				// through RemoteViews.setInt.
				if (Build.VERSION.SDK_INT < 21) {
					remoteViews2.setInt(R.id.notification_button_special, "setColorFilter", -1);
				}
				// Both layouts receive identical text and button wiring, so the controls behave
				// the same collapsed or expanded; a missing title or artist shows as empty text.
				for (RemoteViews remoteViews3 : new RemoteViews[]{remoteViews, remoteViews2}) {
					remoteViews3.setTextViewText(R.id.title, AudioNotification.this.track.title != null ? AudioNotification.this.track.title : "");
					remoteViews3.setTextViewText(R.id.content, AudioNotification.this.track.artist != null ? AudioNotification.this.track.artist : "");
					remoteViews3.setOnClickPendingIntent(R.id.close, closeService);
					remoteViews3.setOnClickPendingIntent(R.id.notification_button_previous, previousService);
					// Play/pause is one button: while playing it shows the pause icon, sends the
					// pause action and is described as pause, and otherwise the reverse.
					remoteViews3.setOnClickPendingIntent(R.id.notification_button_play_pause,
							AudioNotification.this.playing ? pauseService : playService);
					remoteViews3.setImageViewResource(R.id.notification_button_play_pause,
							AudioNotification.this.playing ? R.drawable.audio_pause : R.drawable.audio_play_arrow);
					remoteViews3.setOnClickPendingIntent(R.id.notification_button_next, nextService);
					remoteViews3.setOnClickPendingIntent(R.id.notification_button_special, specialService);
					remoteViews3.setContentDescription(R.id.notification_button_play_pause,
							context.getString(AudioNotification.this.playing ? R.string.pause_button : R.string.play_button));
				}
				// The collapsed view goes through the builder, while the expanded view is set on
				// the built Notification's bigContentView afterwards, replacing whatever expanded
				// view build() produced.
				builder.setContent(remoteViews);
				Notification notification = builder.build();
				notification.bigContentView = remoteViews2;
				return notification;
			}
		});
	}
}
