/*
 * Builds a demo screen from test_layout with two FLToolbars. The main toolbar gets navigation, the
 * brand color and a follow button for a fixed section. The second gets a long title, a home
 * button, an inflated menu and an extra white-tinted item. Menu clicks on the second toolbar show
 * a toast, and the options menu adds its own test item.
 */
package flipboard.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtil;

public class TestActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);

        FLToolbar mainToolbar = (FLToolbar) findViewById(R.id.toolbar);
        setToolbar(mainToolbar);
        mainToolbar.setNavigation(true, false, null);
        mainToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.brand_red));
        // Finds the section with this fixed id, creating it if the user has none, so the follow
        // button always has a section to bind.
        Section section = FlipboardManager.instance.getUser().findOrCreateSection("259206932", null, null, null, null);
        mainToolbar.bindFollowButton(section, "somewhere_out_there");

        FLToolbar sidebarToolbar = (FLToolbar) findViewById(R.id.toolbar1);
        sidebarToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_dark));
        sidebarToolbar.setTitle("Hello! This is going to be really long now");
        sidebarToolbar.addSectionHomeButton(null, null, "World");
        sidebarToolbar.inflateMenu(R.menu.compose_screen);
        MenuItem newItem = sidebarToolbar.getMenu().add("Test");
        newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable someDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.actionbar_comment, null);
        // The icon is tinted white so it shows against the dark gray toolbar.
        someDrawable.setColorFilter(ColorUtil.colorFor(Color.WHITE));
        newItem.setIcon(someDrawable);
        sidebarToolbar.addMenuListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Toast.makeText(TestActivity.this, "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
                // Returning true marks the click as handled after the toast names the clicked
                // item.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.section_screen, menu);
        // The test item is added after section_screen is inflated and is always shown as an
        // action.
        MenuItem newItem = menu.add("Test");
        newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        newItem.setIcon(R.drawable.actionbar_comment);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final String getPageName() {
        return "test";
    }
}
