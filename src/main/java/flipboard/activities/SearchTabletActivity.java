package flipboard.activities;

import flipboard.gui.search.SearchPhoneActivity;

/**
 * The search screen as tablets open it (from the contents screen and sections): the same search.
 */
public class SearchTabletActivity extends SearchPhoneActivity {
}
