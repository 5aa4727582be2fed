/*
 * Exposes the logged-in Flipboard user to other apps as a single-row cursor. query waits for the
 * application to be ready and then, when a user is logged in with a flipboard account, returns one
 * row of profile fields, magazine count, ids and tokens. Otherwise the cursor has the columns but
 * no rows. The write operations store nothing.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.app.FlipboardApplication;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionManager;

public class UserContentProvider extends ContentProvider {
	private static final UriMatcher URI_MATCHER;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri arg0) {
		return "user";
	}

	@Override
	public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3, String arg4) {
		// The column order must match the row values added below; uid and uid-long both hold the
		// user id, and the first is limited to int range.
		String[] returnColumns = new String[]{
				"username", "displayName", "avatar", "numberOfMagazine", "uid", "accessToken", "refreshToken","uid-long"
		};
		Account account;
		flipboard.service.User userState;
		MatrixCursor cursor = new MatrixCursor(returnColumns);
		// Blocks until FlipboardApplication reports ready, before any user state is read.
		FlipboardApplication.awaitReady();
		if (FlipboardManager.instance != null && (userState = FlipboardManager.instance.getUser()).isLoggedIn() && (account = userState.getAccount("flipboard")) != null) {
			int count = userState.getMagazines().size();
			// uid column only carries ids that fit in an int, else "0"
			String safeUid;
			try {
				String parsedId = String.valueOf(userState.uid);
				// For example, uid 12345 passes through unchanged, while 3000000000 exceeds
				// Integer.MAX_VALUE and becomes "0"; a value that is not a number fails parseLong
				// and also yields "0".
				if (Long.parseLong(parsedId) < Integer.MAX_VALUE) {
					safeUid = parsedId;
				}else {
					safeUid = "0";
				}
			} catch (Exception ignored){
				safeUid = "0";
				ignored.printStackTrace();
			}

			// uid-long always carries the full id, so clients that can read a long are not
			// affected by the int limit.
			cursor.addRow(new String[] {account.getScreenName(), account.getName(), account.getProfileImageUrl(),
					String.valueOf(count), String.valueOf(safeUid), FlipboardManager.instance.getAccessToken(), FlipboardManager.instance.getRefreshToken(),String.valueOf(userState.uid)});
		}
		return cursor;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
		// update, delete and insert store nothing: update and delete report zero rows, and insert
		// echoes the given URI back.
		return 0;
	}

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return arg0;
	}

	static {
		URI_MATCHER = new UriMatcher(-1);
		URI_MATCHER.addURI("flipboard.auth", "user", 1);
	}
}
