package flipboard.activities;

import android.os.Bundle;

import flipboard.app.R;
import flipboard.gui.personal.ServiceListFragment;

/**
 * The lists of a service account (ServiceListFragment): those the server gives for the page key
 * (extra key_page_key), or the rows of a folder handed over as JSON (key_section_list_item).
 */
public class ServiceListActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        if (savedInstanceState == null) {
            ServiceListFragment fragment = ServiceListFragment.newInstance(getIntent().getStringExtra("key_account_id"),
                    getIntent().getStringExtra("key_page_key"), getIntent().getStringExtra("key_title"),
                    getIntent().getStringExtra("key_section_list_item"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "service_list").commit();
        }
    }

    @Override
    public String getPageName() {
        return "service_list";
    }
}
