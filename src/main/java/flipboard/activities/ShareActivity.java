/*
 * Builds its screen in code rather than from a layout: a header, then one clickable row for each
 * of the current user's magazines, all in a vertical list. Each row's listener captures the shared
 * link and that row's magazine, flips the link there, and closes the screen.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardUtils;
import flipboard.util.Log2;

/**
 * Flips a link into one of the user's magazines: the link comes as the intent's text
 * (Intent.EXTRA_TEXT); picking a magazine flips it there and ends the screen.
 */
public class ShareActivity extends FlipboardActivity {
    public static final Log2 log = Log2.create("share");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the intent carries no text this is null, and it is still handed to every row's
        // listener as it is.
        final String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 density-independent pixels to device pixels; a density of 1.5, for example,
        // gives 24 pixels of padding on every side of the header and of each row.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        TextView header = new TextView(this);
        header.setText(R.string.flip_button);
        header.setPadding(padding, padding, padding, padding);
        list.addView(header);
        // A user with no magazines sees only the header.
        for (final Magazine magazine : FlipboardManager.instance.getUser().getMagazines()) {
            TextView row = new TextView(this);
            row.setText(magazine.title);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    log.info("flipping %s into %s", url, magazine.remoteid);
                    FlipboardUtils.flipIntoMagazine(ShareActivity.this, magazine, url, null);
                    finish();
                }
            });
            list.addView(row);
        }
        setContentView(list);
    }

    @Override
    public String getPageName() {
        return "share";
    }
}
