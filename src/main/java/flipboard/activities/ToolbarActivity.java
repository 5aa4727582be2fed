package flipboard.activities;

import android.view.View;

import flipboard.gui.actionbar.FLToolbar;

/**
 * A screen whose layout holds its toolbar: the toolbar becomes its action bar, with an up button
 * that closes the screen.
 */
public class ToolbarActivity extends FlipboardActivity {

    public void setupToolbar(FLToolbar toolbar) {
        setToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
