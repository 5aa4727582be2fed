/*
 * Tracks which experiment groups this device is in and builds the comma-separated "id_group" list
 * that getExperimentIds returns. Client-chosen pairs are kept in the "experiments_from_client"
 * preference. Server JSON is kept under "experiments_from_server" by setServerExperiments and
 * replayed by loadServerExperiments, and both paths end in applyServerExperiments. That method
 * sends entries flagged client_test to static Features switches, recording the matched ones in
 * forcedExperiments, and joins the rest into serverExperiments. Until an apply has run,
 * getExperimentIds can return only the client pairs.
 */
package flipboard.experiments;

import android.content.SharedPreferences;

import flipboard.app.AppInfo;
import flipboard.json.JsonParser;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.MathUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ViewUtil;
import flipboard.util.FlipboardUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Entry point to experiments, provides services for assigning experiments to devices and accessing experiment data.
 */
public final class ExperimentManager {
    /**
     * Comma-separated "id_group" pairs for server entries not flagged client_test. It stays null
     * until an apply finds at least one such entry, and an apply that finds none leaves the
     * previous value in place.
     */
    private static String serverExperiments;

    // Client-tested experiments that were applied locally
    private static StringBuilder forcedExperiments = new StringBuilder();

    /**
     * Add an experiment evaluated by the client.
     *
     * @param experiment Experiment ID.
     * @param group Experiment group.
     */
    public static void addClientExperiment(String experiment, String group) {
        // Rejects incomplete input up front, so a bad value never reaches the stored pair list.
        if (MathUtil.isNullOrEmpty(experiment) || MathUtil.isNullOrEmpty(group)) {
            throw new IllegalArgumentException("Experiment Id:" + experiment + " or group id:" +
                group + " is null or empty");
        }

        // For example, ("231", "2") becomes "231_2".
        String newPair = StringUtil.format("%s_%s", experiment, group);

        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        SharedPreferences prefs = flipboardManager.getPreferences();
        String experimentsStr = prefs.getString("experiments_from_client", null);
        // A missing or empty preference starts the list with this pair. Otherwise the pair is
        // appended only if it is absent; wrapping both sides in commas matches whole entries, so
        // "231_1" is not found inside ",231_10,". A second group for the same experiment is
        // appended as well, giving "231_1,231_2".
        if (experimentsStr == null || experimentsStr.length() == 0) {
            experimentsStr = newPair;
        } else if (!("," + experimentsStr + ",").contains("," + newPair + ",")) {
            experimentsStr = StringUtil.format("%s,%s", experimentsStr , newPair);
        }
        // The value is written back even when it did not change; apply() saves it asynchronously.
        flipboardManager.getPreferences().edit().putString("experiments_from_client", experimentsStr).apply();
    }

    /**
     * Store server-side experiments JSON in shared prefs, then parse and apply the experiments.
     * Expects a map of Experiment ID -> (MAP of properties, like: group, client_test)
     */
    public static void setServerExperiments(Map<String, Object> experimentsJson) {
        // A null map is ignored, so the stored JSON and the applied flags stay as they were.
        if (experimentsJson == null) {
            return;
        }
        // The JSON is saved before it is applied so that loadServerExperiments can replay it on a
        // later start.
        FlipboardManager.INSTANCE.getPreferences().edit().putString("experiments_from_server", JsonParser.toJson(experimentsJson)).apply();

        applyServerExperiments(experimentsJson);
    }

    /**
     * Replays JSON saved by setServerExperiments from the given preferences and does nothing when
     * none is saved. If the text parses to null, nothing is applied and a crash report is sent
     * with the raw JSON attached.
     */
    public static void loadServerExperiments(SharedPreferences preferences) {
        String serverExperiments = preferences.getString("experiments_from_server", null);

        if (serverExperiments != null) {
            Map<String, Object> experimentsJson = JsonParser.fromJson(serverExperiments, Map.class);
            if (experimentsJson != null) {
                applyServerExperiments(experimentsJson);
            } else {
                RuntimeException exception = new RuntimeException("Experiments was null, but json was not");

                FlipboardUtils.reportCrash(exception, serverExperiments);
            }
        }
    }

    /**
     * Get Experiment IDs separated by comma.
     */
    public static String getExperimentIds() {
        // Joins the parts in a fixed order: client preference, server pairs, then forced pairs.
        // For example, "231_1", "100_2" and "246_3" give "231_1,100_2,246_3". Empty parts add no
        // comma, and the result is "" when all parts are empty.
        StringBuilder builder = new StringBuilder();
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        String localExperiments = flipboardManager.getPreferences().getString("experiments_from_client", null);

        if (localExperiments != null && localExperiments.length() > 0) {
            builder.append(localExperiments);
        }
        if (serverExperiments != null) {
            if (builder.length() != 0) {
                builder.append(",");
            }
            builder.append(serverExperiments);
        }
        if (forcedExperiments != null && forcedExperiments.length() > 0) {
            if (builder.length() != 0) {
                builder.append(",");
            }
            builder.append(forcedExperiments);
        }
        return builder.toString();
    }

    /**
     * Synchronized so that two applies cannot interleave their rebuilds of forcedExperiments.
     */
    private static synchronized void applyServerExperiments(Map<String, Object> experimentsJson) {
        StringBuilder builder = new StringBuilder();
        // forcedExperiments is reset on every apply, so it reflects only this map.
        // serverExperiments is replaced only at the end, and only when something was reported.
        forcedExperiments = new StringBuilder();
        Iterator<String> iterator = experimentsJson.keySet().iterator();
        while (iterator.hasNext()) {
            String experimentId = iterator.next();
            // Each value is read as a nested map holding "group" and an optional "client_test"
            // that defaults to false.
            Map<String, Object> experiment =
                    MathUtil.getMap(experimentsJson, experimentId);
            boolean clientTest =
                    MathUtil.getBoolean(experiment, "client_test", false);
            String experimentGroup =
                    MathUtil.getString(experiment, "group");
            boolean customAppliedConfig = false;
            // Entries without a group are skipped entirely, neither applied nor reported.
            if (!MathUtil.isNullOrEmpty(experimentGroup)) {
                // Client-tested experiments are applied locally; the others are only reported
                if (clientTest) {
                    // A client-tested id not listed below keeps customAppliedConfig false, so it
                    // is neither applied nor reported anywhere.
                    switch (experimentId) {
                        case "240":
                            customAppliedConfig = true;
                            // Applied only on first launch. On later launches the flag is
                            // untouched and the entry is not recorded.
                            if (FlipboardManager.isFirstLaunch()) {
                                if ("1".equals(experimentGroup) || "2".equals(experimentGroup)) {
                                    Features.experiment240Enabled = false;
                                } else if ("3".equals(experimentGroup)) {
                                    Features.experiment240Enabled = true;
                                } else {
                                    customAppliedConfig = false;
                                }
                            } else {
                                customAppliedConfig = false;
                            }
                            break;
                        case "246":
                            customAppliedConfig = true;
                            // Groups 1 and 2 both disable the flag and group 3 enables it. Any
                            // other group also disables it but is not recorded.
                            switch (experimentGroup) {
                                case "1":
                                    Features.experiment246Enabled = false;
                                    break;
                                case "2":
                                    Features.experiment246Enabled = false;
                                    break;
                                case "3":
                                    Features.experiment246Enabled = true;
                                    break;
                                default:
                                    Features.experiment246Enabled = false;
                                    customAppliedConfig = false;
                                    break;
                            }
                            break;
                        case "260":
                            customAppliedConfig = true;
                            // Same mapping as 246: groups 1 and 2 off, group 3 on, and an unknown
                            // group off and unrecorded.
                            switch (experimentGroup) {
                                case "1":
                                    Features.experiment260Enabled = false;
                                    break;
                                case "2":
                                    Features.experiment260Enabled = false;
                                    break;
                                case "3":
                                    Features.experiment260Enabled = true;
                                    break;
                                default:
                                    Features.experiment260Enabled = false;
                                    customAppliedConfig = false;
                                    break;
                            }
                            break;
                        case "265":
                            // Unlike 246 and 260, an unknown group leaves this flag enabled,
                            // though it is still not recorded.
                            switch (experimentGroup) {
                                case "1":
                                    Features.experiment265Enabled = false;
                                    customAppliedConfig = true;
                                    break;
                                case "2":
                                    Features.experiment265Enabled = false;
                                    customAppliedConfig = true;
                                    break;
                                case "3":
                                    Features.experiment265Enabled = true;
                                    customAppliedConfig = true;
                                    break;
                                default:
                                    Features.experiment265Enabled = true;
                                    customAppliedConfig = false;
                                    break;
                            }
                            break;
                        case "269":
                            // On tablets both flags are left untouched and the entry is not
                            // recorded.
                            if (!AppInfo.isTablet()) {
                                // Group 1 turns on only the first flag, group 2 only the second,
                                // group 3 both, and groups 4 and 5 neither. An unknown group turns
                                // both on without recording the entry.
                                switch (experimentGroup) {
                                    case "4":
                                        Features.experiment269FirstEnabled = false;
                                        Features.experiment269SecondEnabled = false;
                                        customAppliedConfig = true;
                                        break;
                                    case "5":
                                        Features.experiment269FirstEnabled = false;
                                        Features.experiment269SecondEnabled = false;
                                        customAppliedConfig = true;
                                        break;
                                    case "1":
                                        Features.experiment269FirstEnabled = true;
                                        Features.experiment269SecondEnabled = false;
                                        customAppliedConfig = true;
                                        break;
                                    case "2":
                                        Features.experiment269FirstEnabled = false;
                                        Features.experiment269SecondEnabled = true;
                                        customAppliedConfig = true;
                                        break;
                                    case "3":
                                        Features.experiment269FirstEnabled = true;
                                        Features.experiment269SecondEnabled = true;
                                        customAppliedConfig = true;
                                        break;
                                    default:
                                        Features.experiment269FirstEnabled = true;
                                        Features.experiment269SecondEnabled = true;
                                        customAppliedConfig = false;
                                        break;
                                }
                            }
                            break;
                        case "273":
                            if (!AppInfo.isTablet()) {
                                customAppliedConfig = true;
                                // Inverted compared with the others: groups 1 and 2 enable the
                                // flag and group 3 disables it. An unknown group enables it
                                // unrecorded.
                                switch (experimentGroup) {
                                    case "1":
                                        Features.experiment273Enabled = true;
                                        break;
                                    case "2":
                                        Features.experiment273Enabled = true;
                                        break;
                                    case "3":
                                        Features.experiment273Enabled = false;
                                        break;
                                    default:
                                        Features.experiment273Enabled = true;
                                        customAppliedConfig = false;
                                        break;
                                }
                            }
                            break;
                        case "275":
                            if (!AppInfo.isTablet()) {
                                customAppliedConfig = true;
                                // Each known group sets its own count, for example group 4 gives
                                // 11. Groups 7 and 8 share 10, and an unknown group also gets 10
                                // but is not recorded.
                                switch (experimentGroup) {
                                    case "1":
                                        Features.experiment275Value = 5;
                                        break;
                                    case "2":
                                        Features.experiment275Value = 7;
                                        break;
                                    case "3":
                                        Features.experiment275Value = 9;
                                        break;
                                    case "4":
                                        Features.experiment275Value = 11;
                                        break;
                                    case "5":
                                        Features.experiment275Value = 13;
                                        break;
                                    case "6":
                                        Features.experiment275Value = 15;
                                        break;
                                    case "7":
                                        Features.experiment275Value = 10;
                                        break;
                                    case "8":
                                        Features.experiment275Value = 10;
                                        break;
                                    default:
                                        Features.experiment275Value = 10;
                                        customAppliedConfig = false;
                                        break;
                                }
                            }
                            break;
                        case "305":
                            if (!AppInfo.isTablet() && ViewUtil.isListLayoutSupported()) {
                                // The raw group is stored even when it matches no case below.
                                Features.listGroup = experimentGroup;
                                // Groups 1 to 7 go through applyListGroup and are recorded. That
                                // method maps only 1 to 4 explicitly, so groups 5 to 7 get its
                                // default with the list off. Other groups leave the list flags
                                // untouched and are not recorded.
                                switch (Features.listGroup) {
                                    case "1":
                                    case "2":
                                    case "3":
                                    case "4":
                                    case "5":
                                    case "6":
                                    case "7":
                                        applyListGroup(Features.listGroup);
                                        customAppliedConfig = true;
                                        break;
                                }
                            } else {
                                // Never enabled on tablets or where the list layout is unsupported
                                Features.listEnabled = false;
                            }
                            break;
                    }
                    // Only a recognised group is added to the reported forced list, for example
                    // "246_3".
                    if (customAppliedConfig) {
                        if (forcedExperiments.length() != 0) {
                            forcedExperiments.append(',');
                        }
                        forcedExperiments.append(experimentId).append('_').append(experimentGroup);
                    }
                } else {
                    // Entries not flagged client_test change no flags; they are only collected for
                    // reporting.
                    if (builder.length() != 0) {
                        builder.append(",");
                    }
                    builder.append(experimentId).append("_").append(experimentGroup);
                }
            }
        }
        // When the map has no reported entries, the previous serverExperiments string is kept.
        if (builder.length() > 0) {
            serverExperiments = builder.toString();
        }
    }

    /**
     * Maps a list group onto the three list switches. Groups 1, 2 and any unknown value all give
     * list off, WAM off and NO_TREATMENT; group 3 enables the list alone, and group 4 enables both
     * the list and WAM.
     */
    public static void applyListGroup(String experimentGroup) {
        switch (experimentGroup) {
            case "1":
                Features.listEnabled = false;
                Features.listWamEnabled = false;
                Features.listTreatment = Features.Treatment.NO_TREATMENT;
                break;
            case "2":
                Features.listEnabled = false;
                Features.listWamEnabled = false;
                Features.listTreatment = Features.Treatment.NO_TREATMENT;
                break;
            case "3":
                Features.listEnabled = true;
                Features.listWamEnabled = false;
                Features.listTreatment = Features.Treatment.LIST;
                break;
            case "4":
                Features.listEnabled = true;
                Features.listWamEnabled = true;
                Features.listTreatment = Features.Treatment.LIST_WAM;
                break;
            default:
                Features.listEnabled = false;
                Features.listWamEnabled = false;
                Features.listTreatment = Features.Treatment.NO_TREATMENT;
                break;
        }
    }
}
