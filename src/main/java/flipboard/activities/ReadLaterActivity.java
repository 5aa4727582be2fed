/*
 * Builds its list in code: a header, then one padded row per read-later service from the config.
 * Tapping a row starts ServiceLoginActivity for that service under REQUEST_LOGIN, and
 * onActivityResult decides whether that login's answer should end this screen too.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.ConfigServiceRegistry;

/**
 * Signs in to a read-later service: the services the config offers are listed; picking one opens
 * its sign-in screen. With "finishOnSuccessfulLogin", a successful sign-in ends this screen with
 * RESULT_OK, so the caller can save what it was saving.
 */
public class ReadLaterActivity extends FlipboardActivity {
    /**
     * Request code that lets onActivityResult tell the login screen's answer apart from any other
     * result.
     */
    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Sixteen density-independent pixels in real pixels, used for every padding here; for
        // example, density 2.0 gives 32, and the cast drops any fraction.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        TextView header = new TextView(this);
        header.setText(R.string.read_later_services_title);
        header.setPadding(padding, padding, padding, padding);
        list.addView(header);
        for (final ConfigService service : ConfigServiceRegistry.getReadLaterServices()) {
            TextView row = new TextView(this);
            row.setText(service.getName());
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ReadLaterActivity.this, ServiceLoginActivity.class);
                    intent.putExtra("service", service.id);
                    // ServiceLoginActivity passes this value on to the sign-in as the place the
                    // login came from.
                    intent.putExtra("extra_nav_from", "read_later");
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            });
            list.addView(row);
        }
        setContentView(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three must hold. A cancelled or failed login, or a caller that did not ask for it,
        // leaves the list open so another service can be picked.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && getIntent().getBooleanExtra("finishOnSuccessfulLogin", false)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public String getPageName() {
        return "read_later";
    }
}
