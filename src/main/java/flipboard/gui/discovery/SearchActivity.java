package flipboard.gui.discovery;

import flipboard.gui.search.SearchPhoneActivity;

/**
 * The search screen that Explore opens unless the newer one is switched on: the same search.
 */
public class SearchActivity extends SearchPhoneActivity {
}
