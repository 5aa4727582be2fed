package flipboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

/**
 * The app's settings that the screens read: whether the screen may turn on a phone
 * ("always_allow_rotation") and whether videos in the pages play by themselves
 * ("pref_key_autoplay_video"); how the app opens ("home_mode"); the signed-in user's own account (where
 * the user signs out) and the way to the user's accounts.
 */
public class SettingsActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        list.setPadding(padding, padding, padding, padding);
        list.addView(toggle(R.string.settings_allow_rotation, "always_allow_rotation"));
        list.addView(toggle(R.string.settings_autoplay_video, "pref_key_autoplay_video"));
        // How the app opens ("home_mode"): the carousel of favorites, or the contents screen when on.
        SwitchCompat contents = new SwitchCompat(this);
        contents.setText(R.string.settings_home_mode_contents);
        contents.setChecked(FlipboardManager.instance.getHomeMode() == FlipboardManager.HomeMode.TOC);
        contents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                sharedPreferences.edit().putString("home_mode", (checked ? FlipboardManager.HomeMode.TOC : FlipboardManager.HomeMode.HOME_CAROUSEL).name()).apply();
            }
        });
        list.addView(contents);
        // A signed-in user's own account: its screen (ServiceListFragment) signs out from its menu.
        final flipboard.service.Account own = FlipboardManager.instance.getUser().getAccount("flipboard");
        if (own != null) {
            android.widget.TextView account = new android.widget.TextView(this);
            account.setText(own.getName());
            account.setPadding(0, padding, 0, 0);
            account.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    flipboard.util.NavigationHelper.openServiceList(SettingsActivity.this, FlipboardManager.instance.getConfigService("flipboard"), null, own.getName());
                }
            });
            list.addView(account);
        }
        // The user's accounts and the services to add.
        android.widget.TextView accounts = new android.widget.TextView(this);
        accounts.setText(R.string.your_accounts);
        accounts.setPadding(0, padding, 0, padding);
        accounts.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                startActivity(GenericFragmentActivity.a(SettingsActivity.this, getString(R.string.your_accounts), GenericFragmentActivity.TYPE_ACCOUNTS, "settings"));
            }
        });
        list.addView(accounts);
        setContentView(list);
        setTitle(R.string.settings_title);
    }

    private SwitchCompat toggle(int textRes, final String key) {
        final SharedPreferences prefs = sharedPreferences;
        SwitchCompat toggle = new SwitchCompat(this);
        toggle.setText(textRes);
        toggle.setChecked(prefs.getBoolean(key, false));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putBoolean(key, checked).apply();
            }
        });
        return toggle;
    }

    @Override
    public String getPageName() {
        return "settings";
    }
}
