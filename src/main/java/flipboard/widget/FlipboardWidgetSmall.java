package flipboard.widget;

import flipboard.app.R;

/**
 * The small home-screen widget: one story's title.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {
    @Override
    int getLayout() {
        return R.layout.widget_small;
    }

    @Override
    String getType() {
        return "small";
    }
}
