package flipboard.experiments;

/**
 * Feature switches that server experiments set (see ExperimentManager). The values here are those
 * of a device in no experiment.
 */
public class Features {

    public enum Treatment {
        NO_TREATMENT, LIST, LIST_WAM
    }

    public static boolean experiment240Enabled;
    public static boolean experiment246Enabled;
    public static boolean experiment260Enabled;
    public static boolean experiment265Enabled;
    public static boolean experiment269FirstEnabled;
    public static boolean experiment269SecondEnabled;
    public static boolean experiment273Enabled;
    public static int experiment275Value = 10;

    /** The group of experiment 305 (list layout), as the server sent it. */
    public static String listGroup;
    /** The list, which also places a page of profiles to follow among a section's pages. */
    public static boolean listEnabled;
    public static boolean listWamEnabled;
    public static Treatment listTreatment = Treatment.NO_TREATMENT;
    /** Ad blocking in web views; config.json's BlockAdsInWebViews must allow it too. */
    public static boolean adBlockEnabled = true;
    /** The profile's header starts collapsed. */
    public static boolean BOARDING_HIDDEN;
}
