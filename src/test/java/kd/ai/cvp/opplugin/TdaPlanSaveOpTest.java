/*
 * Tests the rule that each business object may have only one difference-analysis plan
 * cvp_tda_plan. New plans are opened, given a business object and saved through the Runner, and
 * the validation lines for create and edit are compared.
 */
package kd.ai.cvp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import runner.Runner;

class TdaPlanSaveOpTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * Opens a fresh bill each time, so a second call creates a second plan rather than editing the
     * first.
     */
    private List<String> newPlan(String businessObject) {
        runner.run("{open:'cvp_tda_plan'}");
        runner.run("{set:'businessobject',value:'" + businessObject + "'}");
        return runner.run("{op:'save'}");
    }

    @Test
    void onePlanPerBusinessObject() {
        assertEquals(Arrays.asList("op save: done", "close cvp_tda_plan"), newPlan("cvp_cls_info"));
        Object first = DataStore.query("cvp_tda_plan", null).get(0).getPkValue();
        // A second new plan for the same object is refused with the create wording, and nothing
        // more is stored.
        assertEquals(Arrays.asList("validation: 该业务对象【组合识别器】已存在差异分析方案，新增失败。"), newPlan("cvp_cls_info"));
        // Reopening the saved plan by primary key and saving it again passes, so a plan does not
        // clash with itself.
        runner.run("{open:'cvp_tda_plan',pk:" + first + "}");
        runner.run("{set:'name',value:'合同比对'}");
        assertEquals(Arrays.asList("op save: done", "close cvp_tda_plan"), runner.run("{op:'save'}"));
        assertEquals(1, DataStore.query("cvp_tda_plan", null).size());
    }

    @Test
    void emptyObjectAndEditToAUsedObjectAreRefused() {
        newPlan("cvp_cls_info");
        runner.run("{open:'cvp_tda_plan'}");
        assertEquals(Arrays.asList("validation: 使用的业务对象为空，请填入后重试。"), runner.run("{op:'save'}"));
        newPlan("cvp_plan");
        // Index 1 is the plan made for cvp_plan; moving it to cvp_cls_info clashes with the first
        // plan and gets the edit wording.
        runner.run("{open:'cvp_tda_plan',pk:" + DataStore.query("cvp_tda_plan", null).get(1).getPkValue() + "}");
        runner.run("{set:'businessobject',value:'cvp_cls_info'}");
        assertEquals(Arrays.asList("validation: 该业务对象【组合识别器】已存在差异分析方案，修改失败。"), runner.run("{op:'save'}"));
    }
}
