/*
 * Serves content requests from other apps through a Messenger-based bound service. Clients
 * register with message 1 and unregister with message 2; registering lifts the network
 * restriction, and the last unregistration restores it while the app is in the background. An
 * update request, message 3, refreshes the externalLibraryFeeds.json mapping, resolves a section
 * through LibraryHelper, and refreshes or pages that section, answering each registered client
 * with the request's cache key and a success flag. A timeout per client and key answers with an
 * error if no result arrives in time; replyToClient disarms it, so a timeout firing after a reply
 * sends nothing.
 */
package flipboard.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;
import android.support.v4.util.ArrayMap;

import flipboard.io.NetworkManager;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ActivityEvents;
import flipboard.toolbox.DataObservable;
import flipboard.util.FlipboardUtils;
import flipboard.util.Log2;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Service that provides flipboard users content not availavble through other apis
 */
public class MessengerService extends Service {

	public static Log2 LOG = Log2.getLogger("library server");
	/**
	 * Feeds file obtained in onBind; update listeners are removed from it once they have run.
	 */
	WatchedFile feedsFile;

	/**
	 * Registered clients in registration order; each update request is fanned out to every entry.
	 */
	ArrayList<Messenger> replyMessengers = new ArrayList<Messenger>(1);
	/**
	 * Bundle each client sent when registering; it supplies the package name and library version
	 * headers for that client's section requests.
	 */
	Map<Messenger, Bundle> clientBundles = new ArrayMap<Messenger, Bundle>();
	/**
	 * Timeout runnable currently armed for each client and cache key; a newer request with the
	 * same pair replaces the entry, which disarms the older runnable.
	 */
	Map<Pair<Messenger, String>, Runnable> pendingTimeouts = new ArrayMap<Pair<Messenger, String>, Runnable>();

	/**
	 * Sent to clients as errorMessage text through toString().
	 */
	enum ErrorCode {
		INVALID_ARGUMENTS,
		NO_NETWORK_CONNECTIVITY,
		TIMEOUT
	}

	final void replyToClient(String cacheKey, boolean success, Messenger replyTo, String errorMessage) {
		// Enforces the main thread, which is why the section observer in touchSection posts there
		// before replying.
		FlipboardUtils.checkUiThread("MessengerService:reply");
		// Removing the pending timeout first means a timeout that fires later finds no matching
		// entry and stays silent.
		pendingTimeouts.remove(new Pair<Messenger, String>(replyTo, cacheKey));
		try {
			Message message = Message.obtain(null, 3);
			// The reply carries the service's own Messenger so the client can address further
			// messages to it.
			message.replyTo = messenger;
			Bundle replyBundle = new Bundle();
			replyBundle.putString("responseKey", cacheKey);
			replyBundle.putBoolean("result", success);
			if (!success) {
				replyBundle.putString("errorMessage", errorMessage);
			}
			message.setData(replyBundle);
			// A client that has died makes send throw RemoteException; the failure is only logged,
			// and the client stays registered.
			replyTo.send(message);
		} catch (RemoteException e) {
			LOG.warning("Message not recieved");
			Log2.main.error(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind asks the feeds file to refresh its remote copy.
		feedsFile = FlipboardManager.instance.getService("externalLibraryFeeds.json");
		feedsFile.fetchRemote(false);
		return messenger.getBinder();
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	final class IncomingHandler extends Handler {
		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
				case 1:
					NetworkManager.instance.clearRestricted();
					LOG.info("resuming network", new Object[0]);
					// Registration stores the reply Messenger and the bundle the client sent,
					// which later supplies its request headers.
					replyMessengers.add(msg.replyTo);
					clientBundles.put(msg.replyTo, msg.getData());
					break;
				case 2:
					replyMessengers.remove(msg.replyTo);
					clientBundles.remove(msg.replyTo);
					// The network is restricted again only when no clients remain and the app
					// itself is in the background.
					if (replyMessengers.isEmpty() && !ActivityEvents.isAppInForeground()) {
						NetworkManager.instance.setRestricted();
						LOG.info("pausing network", new Object[0]);
					}
					break;
				case 3:
					// Every registered client, not just the sender, gets its own timeout, feeds
					// refresh and section update for this one request.
					for (int i = replyMessengers.size() - 1; i >= 0; i--) {
						final Messenger replyTo = replyMessengers.get(i);
						final Bundle data = msg.getData();

						LOG.info("update triggered: %s", new Object[]{data.getString("token") + " " + data.getString("categoryId") + " " + data.getString("pageKey") + " " + data.getString("contentType") + " " + data.getString("country")});

						String contentTypeString = data.getString("contentType");
						final String categoryId = data.getString("categoryId");
						// cacheKey identifies the request in replies and timeouts: categoryId
						// "tech", country "US" and content type X give "tech_US_X", unlike the
						// lowercased LibraryHelper key.
						final String cacheKey = categoryId + "_" + data.getString("country") + "_" + data.getString("contentType");
						final FLFeedItemContentProvider.ContentType contentType;
						final Locale locale;
						// A contentType naming no enum constant, or a null language or country,
						// throws here; that client gets INVALID_ARGUMENTS and the loop moves on to
						// the next client.
						try {
							contentType = FLFeedItemContentProvider.ContentType.valueOf(contentTypeString);
							locale = new Locale(data.getString("language"), data.getString("country"));
						} catch (RuntimeException e) {
							replyToClient(cacheKey, false, replyTo, ErrorCode.INVALID_ARGUMENTS.toString());
							continue;
						}

						// timeout if we end up not handling the update in a reasonable amount of time
						final int timeoutSeconds = AppConfig.getSettings().FeedFetchLibraryTimeoutInterval;
						final Pair<Messenger, String> timeoutKey = new Pair<Messenger, String>(replyTo, cacheKey);
						Runnable timeout = new Runnable() {
							@Override
							public void run() {
								// Identity check: the runnable acts only if it is still the armed
								// one for its key, and it replies only to a client that is still
								// registered.
								if (pendingTimeouts.get(timeoutKey) == this) {
									pendingTimeouts.remove(timeoutKey);
									if (replyMessengers.contains(replyTo)) {
										LOG.warning("Timeout of %d seconds has occured while fetching items for library, replying error", Integer.valueOf(timeoutSeconds));
										replyToClient(cacheKey, false, replyTo, ErrorCode.TIMEOUT.toString());
									}
								}
							}
						};
						pendingTimeouts.put(timeoutKey, timeout);
						// The config value is in seconds, so 30 becomes a 30,000 ms delay.
						FlipboardManager.instance.postDelayed2(timeoutSeconds * 1000L, timeout);

						WatchedFile watchedFile = FlipboardManager.instance.loadWatchedFile("externalLibraryFeeds.json", new WatchedFile.WatchedFileListener() {
							@Override
							public void onData(String url, byte[] rawData, boolean changed) {
								LOG.info("feeds file ready", new Object[0]);
								finishSectionUpdate();
							}

							@Override
							public void onError2(String error) {
								LOG.warning("feeds file failed: %s", error);
								finishSectionUpdate();
							}

							@Override
							public void onServiceDown(String json) {
								LOG.warning("feeds file maintenance: %s", json);
								finishSectionUpdate();
							}

							// Every listener outcome funnels here, so the request goes on to the
							// network check and section lookup even when loading the feeds file
							// fails.
							private void finishSectionUpdate() {
								Log2.main.info("doing the section update", new Object[0]);
								Bundle apiInfo = clientBundles.get(replyTo);
								Map<String, String> headers = new ArrayMap<String, String>();
								// Headers are added only when the client sent a registration
								// bundle; apit comes from the request's own token.
								if (apiInfo != null) {
									headers.put("apic", apiInfo.getString("AppPackageName"));
									headers.put("apiv", apiInfo.getString("LibraryVersion"));
									headers.put("apit", data.getString("token"));
								}

								// Without a network, the client is answered with
								// NO_NETWORK_CONNECTIVITY before any section lookup.
								if (!NetworkManager.instance.isNetworkAvailable()) {
									replyToClient(cacheKey, false, replyTo, ErrorCode.NO_NETWORK_CONNECTIVITY.toString());
									feedsFile.removeListener(this);
									return;
								}

								String sectionId = LibraryHelper.getSectionId(categoryId, locale, contentType);
								if (sectionId != null) {
									MessengerService.this.touchSection(sectionId, data.getString("pageKey"), replyTo, headers, cacheKey);
								} else {
									replyToClient(cacheKey, false, replyTo, ErrorCode.INVALID_ARGUMENTS.toString());
								}
								feedsFile.removeListener(this);
							}
						});
						// refreshForced is set before fetchRemote so that it applies to this
						// fetch.
						watchedFile.refreshForced = true;
						watchedFile.fetchRemote(false);
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	private void touchSection(final String sectionId, final String pageKey, final Messenger replyTo,
	                          final Map<String, String> headers, final String cacheKey) {
		// Guards callers that pass null; the in-class caller already filters out a null section id
		// before calling.
		if (sectionId == null) {
			Log2.main.warning("Invalid section id for: %s", cacheKey);
			replyToClient(cacheKey, false, replyTo, ErrorCode.INVALID_ARGUMENTS.toString());
			return;
		}
		// A section the user does not have is created, flagged as a library section and added, so
		// the refresh below has a section to fill.
		Section section = FlipboardManager.instance.getUser().findSection(sectionId);
		if (section == null) {
			Log2.main.warning("Adding section to Flipboard: " + cacheKey);
			section = new Section(sectionId, null, null, null, null, false);
			section.tocSection.setLibrarySection(true);
			FlipboardManager.instance.getUser().addSection(section);
		}

		// The observer removes itself on the first terminal message: END_UPDATE means success,
		// while EXCEPTION or RELOGIN are reported as NO_NETWORK_CONNECTIVITY. The reply is posted
		// to the main thread because replyToClient requires it.
		section.addObserver(new DataObservable() {
			@Override
			public void onChanged(Object self, Object arg1, Object arg2) {
				Section updatedSection = (Section) self;
				final Section.SectionMessageType changeType = (Section.SectionMessageType) arg1;
				if (changeType == Section.SectionMessageType.END_UPDATE || changeType == Section.SectionMessageType.EXCEPTION || changeType == Section.SectionMessageType.RELOGIN) {
					updatedSection.removeObserver(this);
					FlipboardManager.instance.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							boolean success = changeType == Section.SectionMessageType.END_UPDATE;
							replyToClient(cacheKey, success, replyTo, success ? null : ErrorCode.NO_NETWORK_CONNECTIVITY.toString());
						}
					});
				}
			}
		});

		// With no pageKey the section is refreshed from the start; with a pageKey more items are
		// loaded from that key, using the client's headers in both cases.
		if (pageKey == null) {
			SectionUpdater.refreshSection(section, false, -1, headers);
		} else {
			SectionUpdater.loadMorePage(section, pageKey, headers);
		}
	}

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());

}
