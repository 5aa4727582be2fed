/*
 * Feeds client experiments and a server experiment map into ExperimentManager. It checks the
 * comma-joined id_group string the manager reports, the feature flag that a client-tested server
 * experiment turns on, and the refusal of an empty group.
 */
package flipboard.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Experiments keep and report what they were given.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    /**
     * Builds the properties of one server experiment: its group and whether the client tests it.
     */
    private static Map<String, Object> group(String group, boolean clientTest) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("group", group);
        properties.put("client_test", clientTest);
        return properties;
    }

    @Test
    public void clientAndServerExperimentsAreReportedOnceEach() {
        ExperimentManager.addClientExperiment("231", "2");
        ExperimentManager.addClientExperiment("1", "2");
        // Adding 231 a second time changes nothing. The expected string lists client ids in the
        // order they were first added, then the server's, e.g. experiment 12 with group 1 as 12_1.
        ExperimentManager.addClientExperiment("231", "2");
        Map<String, Object> server = new HashMap<>();
        server.put("12", group("1", false));
        ExperimentManager.setServerExperiments(server);
        assertEquals("231_2,1_2,12_1", ExperimentManager.getExperimentIds());
    }

    @Test
    public void aClientTestedServerExperimentSetsItsFeatureAndIsReportedAsForced() {
        Map<String, Object> server = new HashMap<>();
        server.put("246", group("3", true));
        ExperimentManager.setServerExperiments(server);
        assertTrue(Features.experiment246Enabled);
        assertTrue(ExperimentManager.getExperimentIds(), ExperimentManager.getExperimentIds().endsWith("246_3"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyGroupIsRefused() {
        ExperimentManager.addClientExperiment("231", "");
    }
}
