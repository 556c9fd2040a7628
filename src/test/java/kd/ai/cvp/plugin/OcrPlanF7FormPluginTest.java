/*
 * Tests the template picker cvp_template_base. On a fresh start it shows no tabs and lists preset
 * templates only; once a custom template exists, the custom and preset tabs each list only their
 * own kind.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import runner.Runner;

class OcrPlanF7FormPluginTest {
    private final Runner runner = new Runner();

    @Test
    void withoutLicenceThePickerHasNoTabsAndListsPresets() {
        List<String> shown = runner.run("{list:'cvp_template_base'}");
        assertEquals("listbox listboxap: []", shown.get(1));
        // Twelve rows, counted by commas, and the general table preset is left out.
        assertEquals(12, shown.get(2).split(",").length);
        assertTrue(!shown.get(2).contains("OPM-GeneralTablePreset"), shown.get(2));
    }

    @Test
    void behindTheLicenceTheTabsListTheirTemplates() throws Exception {
        DataStore.reset();
        // Creates one custom template through the Runner so the custom tab has a row.
        Templates.create(runner, "采购合同");
        runner.run("{list:'cvp_template_base'}");
        String custom = runner.run("{listbox:'listboxap',item:'custom_btn'}").get(0);
        assertTrue(custom.matches("rows \\[OCRTEMPLATE-\\d+]"), custom);
        String preset = runner.run("{listbox:'listboxap',item:'preset_btn'}").get(0);
        assertEquals(12, preset.split(",").length);
        // The preset tab also lists twelve rows, all OPM- numbers and none of the custom ones.
        assertTrue(preset.startsWith("rows [OPM-") && !preset.contains("OCRTEMPLATE"), preset);
    }
}
