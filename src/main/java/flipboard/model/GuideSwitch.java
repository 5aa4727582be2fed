/*
 * Content drawer entry whose title is the current edition's display name and whose description is
 * a localized edition-guide prompt; both are read once at construction, and it reports item type
 * 10.
 */
package flipboard.model;

import flipboard.app.R;
import flipboard.app.AppInfo;
import flipboard.service.FlipboardManager;

public class GuideSwitch extends ContentDrawerListItemBase{

    public GuideSwitch() {
        title = FlipboardManager.instance.getCurrentEdition().displayName;
        description = AppInfo.instance.getApplication().getString(R.string.choose_your_content_guide_edition);
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
