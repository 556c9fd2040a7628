/*
 * Drives the template wizard page by page from a new template and checks what each page stores.
 * Pressing next on the basic page saves the shown record with status A. The reference and
 * recognition pages advance through events of their custom controls: these store the reference
 * info, then the tag info, create the bound record and set the status to B. Finishing asks to
 * leave, and closing returns the list with the new template's number.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.TestFiles;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class OcrWizardPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void openWizard() {
        // The cleared store lets stored() find only this test's records at index 0.
        DataStore.reset();
        runner.run("{list:'cvp_template'}");
        runner.run("{op:'new'}");
        runner.run("{child:true}");
    }

    /**
     * Returns the first user-made record on one side of the pair; it throws when none is stored
     * yet.
     */
    private DynamicObject stored(String bindingdata) {
        return DataStore.query("cvp_template", new QFilter[]{new QFilter("bindingdata", "=", bindingdata).and("isvalid", "=", "0")}).get(0);
    }

    @Test
    void wizardSavesEachPageAndAsksOnFinish() throws Exception {
        runner.run("{set:'name',value:'采购合同'}");
        runner.run(Templates.step("upload", TestFiles.file("t.png", TestFiles.png("合同")), "into", "templateimg"));
        assertEquals(Arrays.asList("tab guidecontent: renfencefiled"), runner.run("{click:'btnnext'}"));
        assertEquals("A", stored("0").getString("status"));
        // The plain next on the reference page is not checked; the page advances through the
        // custom control's bnextReference event.
        runner.run("{click:'btnnext'}");
        assertTrue(runner.run(Templates.step("custom", "customrenfence", "event", "bnextReference", "args", Templates.RENFENCE))
                .contains("tab guidecontent: distinguishfiled"));
        assertEquals(Templates.RENFENCE, stored("0").getString("temprenfenceinfo"));
        runner.run("{click:'btnnext'}");
        runner.run(Templates.step("custom", "customdistinguish", "event", "bnextDistinguish", "args", Templates.TAGINFO));
        DynamicObject template = stored("0");
        DynamicObject bound = stored("1");
        assertEquals("B", template.getString("status"));
        assertEquals(Templates.TAGINFO, bound.getString("temptageinfo"));
        // The shown record's bindingid holds the bound record's key.
        assertEquals(bound.getPkValue(), template.get("bindingid"));
        assertEquals(Arrays.asList("confirm (YesNo): 向导已完成，是否退出本页?"), runner.run("{click:'btnnext'}"));
        // Confirming Yes closes the wizard, and the list refreshes with one row carrying the
        // template's number.
        assertEquals(Arrays.asList("close cvp_template", "rows [" + template.getString("number") + "]"), runner.run("{confirm:'Yes'}"));
    }

    @Test
    void basicInfoIsRequiredAndTheFirstPageHasNoPrevious() {
        // The name is checked before the picture, nothing is stored while either is missing, and
        // the first page refuses previous.
        assertEquals(Arrays.asList("tip: 模板名称不能为空，请输入模板名称。"), runner.run("{click:'btnnext'}"));
        runner.run("{set:'name',value:'采购合同'}");
        assertEquals(Arrays.asList("tip: 请先上传模板图片。"), runner.run("{click:'btnnext'}"));
        List<String> previous = runner.run("{click:'btnprev'}");
        assertEquals(Arrays.asList("tip: 当前页面为第一页！"), previous);
        assertEquals(0, DataStore.query("cvp_template", new QFilter[]{new QFilter("isvalid", "=", "0")}).size());
    }
}
