/*
 * Tests the sample view of a preset template: row 7 of the bill_certs list opens its view with the
 * sample image and a grid of its field names, and an unknown pkId opens with an empty grid.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import runner.Runner;

class OcrPersetTemplateViewPluginTest {
    @Test
    void sampleFormListsTheTemplateFields() {
        Runner runner = new Runner();
        runner.run("{list:'cvp_perset_template',params:{biztype:'bill_certs'}}");
        runner.run("{select:[7]}");
        List<String> shown = runner.run("{item:'sampledrawing'}");
        assertEquals("image imageapview: data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAA...", shown.get(1));
        assertEquals("grid fieldentry: [{\"rk\":0,\"seq\":1,\"fieldname\":\"签发机关\"},{\"rk\":1,\"seq\":2,\"fieldname\":\"有效期限\"}]", shown.get(2));
        // A pkId with no template still opens the form rather than failing, and the grid is simply
        // empty.
        assertEquals(Arrays.asList("open cvp_perset_template_view {\"pkId\":99999999999}", "grid fieldentry: []"),
                runner.run("{open:'cvp_perset_template_view',params:{pkId:99999999999}}"));
    }
}
