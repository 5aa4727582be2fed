package flipboard.widget;

import flipboard.app.R;

/**
 * The medium home-screen widget: one story's title and author.
 */
public class FlipboardWidgetMedium extends FlipboardWidget {
    @Override
    int getLayout() {
        return R.layout.widget_medium;
    }

    @Override
    String getType() {
        return "medium";
    }
}
