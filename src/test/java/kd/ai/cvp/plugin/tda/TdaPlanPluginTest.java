/*
 * Checks that saving a cvp_tda_plan with element support on fills its entry rows and stores the
 * chosen ignore options. Reopening the plan must read those options back into their check boxes.
 * Turning element support off and saving again must empty the rows.
 */
package kd.ai.cvp.plugin.tda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.cvp.plugin.Templates;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import runner.Runner;

class TdaPlanPluginTest {
    @Test
    void elementSupportGetsTheDefaultRowsAndIgnoreOptionsRoundTrip() {
        DataStore.reset();
        Runner runner = new Runner();
        runner.run("{open:'cvp_tda_plan'}");
        runner.run("{set:'businessobject',value:'cvp_sample_bill'}");
        runner.run("{set:'supportentity',value:true}");
        runner.run("{set:'footeritem',value:true}");
        runner.run("{set:'contentsitem',value:true}");
        List<String> saved = runner.run("{op:'save'}");
        assertTrue(saved.contains("close cvp_tda_plan"), saved.toString());
        DynamicObject plan = DataStore.query("cvp_tda_plan", null).get(0);
        // With footeritem and contentsitem ticked, the stored mulignore is "1,3," with a trailing
        // comma. Reopening must tick footeritem again and leave headeritem off.
        assertEquals("1,3,", plan.getString("mulignore"));
        assertEquals("[total 全部, entityDiff 要素差异, commonDiff 普通差异]", rows(plan));
        runner.run(Templates.step("open", "cvp_tda_plan", "pk", plan.getPkValue()));
        assertTrue(runner.current().getModel().getDataEntity().getBoolean("footeritem"));
        assertFalse(runner.current().getModel().getDataEntity().getBoolean("headeritem"));
        runner.run("{set:'supportentity',value:false}");
        runner.run("{op:'save'}");
        assertEquals("[]", rows(DataStore.get("cvp_tda_plan", plan.getPkValue())));
    }

    /**
     * Renders each entry row as difftype and showname joined by a space, in stored order. A plan
     * with no rows gives [].
     */
    private static String rows(DynamicObject plan) {
        return plan.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("difftype") + " " + r.getString("showname")).collect(java.util.stream.Collectors.toList()).toString();
    }
}
