package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import runner.Runner;

class OcrPlanF7FormPluginTest {
    private final Runner runner = new Runner();

    @Test
    void withoutLicenceThePickerHasNoTabsAndListsPresets() {
        List<String> shown = runner.run("{list:'cvp_template_base'}");
        assertEquals("listbox listboxap: []", shown.get(1));
        assertEquals(12, shown.get(2).split(",").length);
        assertTrue(!shown.get(2).contains("OPM-GeneralTablePreset"), shown.get(2));
    }
}
