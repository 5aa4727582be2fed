package flipboard.model;

/**
 * A header row that also offers to switch the guide's edition.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemHeader {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(String title, GuideSwitch guideSwitch) {
        super(title, null);
        this.guideSwitch = guideSwitch;
    }
}
