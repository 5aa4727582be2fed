package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.discovery.DiscoveryFragment;
import flipboard.gui.personal.ServicesDrawerFragment;
import flipboard.gui.section.UserListFragment;

/**
 * A screen that holds one fragment under a toolbar with a title; the fragment is chosen by type:
 * {@link #TYPE_ACCOUNTS}, the user's accounts and the services to add (ServicesDrawerFragment);
 * {@link #FRAGMENT_USER_LIST}, a follow list (UserListFragment); {@link #FRAGMENT_MAGAZINE_CONTRIBUTORS},
 * a magazine's contributors (MagazineContributorsFragment, which brings its own toolbar);
 * {@link #TYPE_EXPLORE}, Explore (DiscoveryFragment, which searches the intent's "search_text"). The
 * intent's extras are the fragment's arguments.
 */
public class GenericFragmentActivity extends FlipboardActivity {
    public static final int FRAGMENT_USER_LIST = 0;
    public static final int FRAGMENT_MAGAZINE_CONTRIBUTORS = 1;
    public static final int TYPE_ACCOUNTS = 2;
    public static final int TYPE_EXPLORE = 3;

    /** The intent that opens the screen with the fragment of the type, titled title, opened from navFrom. */
    public static Intent a(Context context, String title, int type, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("fragment_type", type);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment;
        switch (getIntent().getIntExtra("fragment_type", -1)) {
            case TYPE_ACCOUNTS:
                fragment = ServicesDrawerFragment.newInstance();
                break;
            case FRAGMENT_USER_LIST:
                fragment = new UserListFragment();
                fragment.setArguments(getIntent().getExtras());
                break;
            case FRAGMENT_MAGAZINE_CONTRIBUTORS:
                fragment = new MagazineContributorsFragment();
                fragment.setArguments(getIntent().getExtras());
                break;
            case TYPE_EXPLORE:
                fragment = new DiscoveryFragment();
                break;
            default:
                finish();
                return;
        }
        setContentView(R.layout.generic_fragment);
        getToolbar().setTitle(getIntent().getStringExtra("fragment_title"));
        if (fragment instanceof MagazineContributorsFragment) {
            getToolbar().setVisibility(View.GONE);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "fragment").commit();
        }
    }

    @Override
    public String getPageName() {
        return "generic_fragment";
    }
}
