package flipboard.experiments;

import flipboard.toolbox.MathUtil;

/**
 * Places devices in experiment buckets by their udid, so that a device always lands in the same
 * bucket of an experiment and different experiments split devices independently.
 */
public class ExperimentGate {

    /**
     * Whether the device's bucket, numbered 1 to total, lies in start..end (inclusive). For
     * example total 1000, start 1 and end 250 takes a quarter of the devices.
     */
    public static boolean isInSample(int experimentId, String udid, int total, int start, int end) {
        String key = MathUtil.hash(experimentId + ":" + udid);
        int bucket = (int) (Long.parseLong(key.substring(0, 8), 16) % total) + 1;
        return bucket >= start && bucket <= end;
    }
}
