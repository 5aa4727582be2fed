/*
 * Picks this device's bitmap treatment by testing its udid against each treatment's bucket range
 * for experiment 231. The first match is returned and its group is registered as a client
 * experiment.
 */
package flipboard.experiments.treatment;

import flipboard.experiments.ExperimentGate;
import flipboard.experiments.ExperimentManager;
import flipboard.service.FlipboardManager;

public final class BitmapExperiment {
    public static Treatment getBitmapTreatment() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        String udid = flipboardManager.getUdid();
        Treatment[] values = Treatment.values();
        int length = values.length;

        // Treatments are tried in declaration order. If no range matches, null is returned and
        // nothing is registered.
        for (int i = 0; i < length; i++) {
            final Treatment treatment = values[i];
            // The device's bucket out of 100 decides its treatment
            if (ExperimentGate.isInSample(
                    231,
                    udid,
                    100,
                    treatment.rangeStart,
                    treatment.rangeEnd)) {
                // Records "231_<group>", for example "231_2" for CONTROL_1. Repeat calls do not
                // grow the stored list because duplicates are skipped.
                ExperimentManager.addClientExperiment(
                        "231",
                        String.valueOf(treatment.group));
                return treatment;
            }
        }
        return null;
    }

    /**
     * Each constant holds a bucket range, the group number it reports, and whether flipping
     * bitmaps get unloaded.
     */
    public enum Treatment {
        KEEP_BITMAPS(1, 10, 1, false),
        CONTROL_1(81, 90, 2, true),
        CONTROL_2(91, 100, 3, true);

        int rangeStart;
        int rangeEnd;
        int group;
        public final boolean unloadFlippingBitmaps;

        Treatment(int rangeStart, int rangeEnd, int group, boolean unloadFlippingBitmaps) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.group = group;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }

    }
}
