package flipboard.gui;

import flipboard.json.JsonParser;
import flipboard.model.Magazine;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.MathUtil;
import flipboard.util.FlipboardUtils;

import java.util.Map;

/**
 * Callback for creating a magazine from a placeholder before flipping into it.
 */
final class FlipUIController$3 implements FlapApi.Callback {
    final FlipUIController this$0;
    final FlipboardManager val$manager;

    FlipUIController$3(FlipUIController controller, FlipboardManager manager) {
        this$0 = controller;
        val$manager = manager;
    }

    @Override
    public final void onSuccess(Object result) {
        // If "magazine" is missing or does not parse, nothing else happens: no main-thread
        // callback and no error path.
        Map<String, Object> magazineJson = MathUtil.getMap((Map) result, "magazine");
        if (magazineJson != null) {
            // Round-trips through JSON to turn the generic map into a Magazine.
            Magazine magazine = JsonParser.fromJson(JsonParser.toJson(magazineJson), Magazine.class);
            if (magazine != null) {
                FlipboardUtils.trackMagazineEvent(magazine, this$0.navFrom);
                // Added to the user before the main-thread callback runs.
                val$manager.getUser().addMagazine(magazine);
                FlipboardManager.runOnMainThread(new FlipUIController$3$1(this, magazine));
            }
        }
    }

    @Override
    public final void onError(String errorMessage) {
        FlipboardManager.runOnMainThread(new FlipUIController$3$2(this));
    }
}
