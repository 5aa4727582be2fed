package flipboard.gui.search;

import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLSearchView;

/**
 * The search screen: a search box and what the server finds for it. A "search_text" extra is
 * searched at once.
 */
public class SearchPhoneActivity extends FlipboardActivity {
    public FLSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchView = new FLSearchView(this);
        setContentView(searchView);
        String text = getIntent().getStringExtra("search_text");
        if (text != null) {
            searchView.searchBox.setText(text);
            searchView.search(text);
        }
    }

    @Override
    public String getPageName() {
        return "search";
    }
}
