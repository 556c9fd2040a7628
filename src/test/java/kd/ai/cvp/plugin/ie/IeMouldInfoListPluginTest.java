/*
 * Tests the IE plan list. Opened without a licence, it asks for confirmation and shows no rows.
 * testinfoextract opens the extraction page only for a plan that has extraction configured, and
 * otherwise reports an error.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import runner.Runner;

class IeMouldInfoListPluginTest {
    private final Runner runner = new Runner();
    private List<String> opened;

    @BeforeEach
    void openPlanList() {
        DataStore.reset();
        opened = runner.run("{list:'cvp_ie_mouldplan'}");
    }

    @Test
    void listIsGatedByTheLicence() {
        // The rows line is empty even though DataStore.reset leaves the general plan in the store,
        // as generalPlan relies on.
        assertEquals(Arrays.asList("open list cvp_ie_mouldplan", "confirm (OK): 未获得视觉识别服务许可，请先购买。", "rows []"), opened);
    }

    @Test
    void testExtractionNeedsAPlanWithExtractionConfigured() {
        ((ListView) runner.current()).selectPks(Arrays.asList(InfoExtractPluginTest.generalPlan()));
        assertTrue(runner.run("{op:'testinfoextract'}").get(0).startsWith("open cvp_ie_extract {\"planId\":"));
        DynamicObject llmOnly = ORM.create().newDynamicObject("cvp_ie_mouldplan");
        // A plan with only usellmextract set still counts as configured.
        llmOnly.set("usellmextract", true);
        DataStore.save(llmOnly);
        ((ListView) runner.current()).selectPks(Arrays.asList(llmOnly.getPkValue()));
        assertTrue(runner.run("{op:'testinfoextract'}").get(0).startsWith("open cvp_ie_extract"));
        DynamicObject none = ORM.create().newDynamicObject("cvp_ie_mouldplan");
        // A plan saved with no fields set has neither kind of extraction, so the list refuses to
        // test it.
        DataStore.save(none);
        ((ListView) runner.current()).selectPks(Arrays.asList(none.getPkValue()));
        assertEquals("error 文档信息提取方案列表异常:: 未勾选提取字段配置，不进行测试提取。", runner.run("{op:'testinfoextract'}").get(0));
    }
}
