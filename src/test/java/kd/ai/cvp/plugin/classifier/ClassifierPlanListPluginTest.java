/*
 * Tests the plan selector that is opened from a template row of the classifier info form. Without
 * a licence the selector hides its tabs, asks for confirmation and then closes. When the tabs are
 * switched, the add-new button shows only on the custom and IE tabs, and that button opens the
 * designer that matches the tab.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import runner.Runner;

class ClassifierPlanListPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void openSelectorFromAClassifierRow() {
        runner.run("{open:'cvp_cls_info'}");
        // Row 0 of template_infos is picked so that selectplan has a row to act on.
        runner.run("{row:'template_infos',index:0}");
    }

    @Test
    void withoutLicenceTheSelectorHidesItsTabsAndCloses() {
        assertEquals(Arrays.asList("open cvp_clssify_configf7 {\"from\":\"classifier\"}", "visible false: tabpageap1, tabpageap2",
                "visible false: tabpageap", "confirm (None): 未获得视觉识别服务许可，请先购买。", "op selectplan: done"), runner.run("{op:'selectplan'}"));
        // The confirmation is answered on the selector, so the runner has to move to the child
        // form first.
        runner.run("{child:true}");
        assertEquals(Arrays.asList("close cvp_clssify_configf7"), runner.run("{confirm:'OK'}"));
    }

    @Test
    void tabsListTheirPlansAndNewOpensTheDesigner() {
        runner.run("{op:'selectplan'}");
        runner.run("{child:true}");
        // The preset tab's last output hides btn_addnew.
        List<String> preset = runner.run("{tab:'tabap',page:'tabpageap'}");
        assertEquals("visible false: btn_addnew", preset.get(preset.size() - 1));
        List<String> custom = runner.run("{tab:'tabap',page:'tabpageap1'}");
        assertEquals(Arrays.asList("open list cvp_template_base", "rows []", "visible true: btn_addnew"), custom);
        assertEquals("open cvp_template", runner.run("{op:'addplan'}").get(0));
        List<String> ie = runner.run("{tab:'tabap',page:'tabpageap2'}");
        assertEquals("visible true: btn_addnew", ie.get(ie.size() - 1));
        runner.run("{child:true}");
        assertEquals("open cvp_ie_mouldplan", runner.run("{click:'btn_addnew'}").get(0));
    }
}
