/*
 * Tests the preset template list. Opening it with a biztype parameter filters the rows, refresh
 * keeps that filter, and the test and sample buttons open dialogs for the focused row.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import runner.Runner;

class OcrPersetTemplateListPluginTest {
    private final Runner runner = new Runner();

    @Test
    void listFiltersByBusinessType() {
        // COMMON gives exactly two rows and bill_certs eleven, counted by the commas in the rows
        // line; an unknown type shows an error line instead of rows.
        assertEquals(Arrays.asList("open list cvp_perset_template {\"biztype\":\"COMMON\"}", "rows [OPM-GeneralSpotting, OPM-GeneralTablePreset]"),
                runner.run("{list:'cvp_perset_template',params:{biztype:'COMMON'}}"));
        assertEquals(11, runner.run("{list:'cvp_perset_template',params:{biztype:'bill_certs'}}").get(1).split(",").length);
        assertEquals("error: 未知业务类型", runner.run("{list:'cvp_perset_template',params:{biztype:'other'}}").get(1));
    }

    @Test
    void refreshReloadsWithTheSameFilter() {
        // Lower-case common gives the same two rows, so the type is matched regardless of case.
        runner.run("{list:'cvp_perset_template',params:{biztype:'common'}}");
        assertEquals(Arrays.asList("rows [OPM-GeneralSpotting, OPM-GeneralTablePreset]"), runner.run("{item:'bntrefresh'}"));
    }

    @Test
    void focusedRowOpensTheTestAndSampleDialogs() {
        runner.run("{list:'cvp_perset_template',params:{biztype:'common'}}");
        // With no row selected the test button still reports done but opens no dialog.
        assertEquals(Arrays.asList("op testpersettemplate: done"), runner.run("{item:'testpersettemplate'}"));
        runner.run("{select:[0]}");
        List<String> test = runner.run("{item:'testpersettemplate'}");
        // The test dialog receives the row's pkId and operate_test as its operate key.
        assertTrue(test.get(0).matches("open cvp_perset_template_test \\{\"pkId\":\\d+,\"operate_key\":\"operate_test\"}"), test.get(0));
        assertTrue(test.contains("label templatename: 通用文字识别"));
        List<String> sample = runner.run("{item:'sampledrawing'}");
        assertTrue(sample.get(0).matches("open cvp_perset_template_view \\{\"pkId\":\\d+}"), sample.get(0));
    }
}
