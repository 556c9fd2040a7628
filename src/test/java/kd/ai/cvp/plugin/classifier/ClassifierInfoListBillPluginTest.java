/*
 * Tests the classifier list on one saved classifier with two preset templates. Without a licence
 * the list shows no rows behind a prompt, so the classifier is selected on the ListView by key.
 * The test, publish and delete operations then run on it, and preset or disabled classifiers are
 * refused.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import runner.Runner;

class ClassifierInfoListBillPluginTest {
    private final Runner runner = new Runner();
    /**
     * Holds the key of the classifier saved in setup.
     */
    private Object classifier;

    @BeforeEach
    void aSavedClassifierAndItsList() {
        DataStore.reset();
        runner.run("{open:'cvp_cls_info'}");
        runner.run("{set:'name',value:'票据分类'}");
        runner.run("{set:'included_template',row:0,value:" + ClassifierInfoBillPluginTest.template("OPM-Invoice") + "}");
        runner.run("{set:'included_template',row:1,value:" + ClassifierInfoBillPluginTest.template("OPM-BankCard") + "}");
        runner.run("{item:'bar_save'}");
        classifier = DataStore.query("cvp_cls_info", null).get(0).getPkValue();
    }

    private List<String> openListBehindTheLicence() {
        // No rows are shown, so the selection is set on the list view directly by primary key.
        List<String> shown = runner.run("{list:'cvp_cls_info'}");
        ((ListView) runner.current()).selectPks(Arrays.asList(classifier));
        return shown;
    }

    @Test
    void listShowsNothingWithoutLicence() {
        assertEquals(Arrays.asList("open list cvp_cls_info", "confirm (OK): 未获得视觉识别服务许可，请先购买。", "rows []"), openListBehindTheLicence());
        assertEquals("close bos_list", runner.run("{confirm:'OK'}").get(0));
    }

    @Test
    void selectedClassifierIsTestedPublishedAndDeleted() {
        openListBehindTheLicence();
        // The test operation opens the operate page with the classifier's key.
        assertTrue(runner.run("{op:'bar_test'}").get(0).startsWith("open cvp_cls_operate {\"bill_classifier_id\":\"" + classifier + "\""));
        // Publishing sets status C and pushes one record per template; deleting then removes the
        // classifier and its pushed records.
        runner.run("{item:'tblcomplete'}");
        assertEquals("C", DataStore.get("cvp_cls_info", classifier).getString("status"));
        assertEquals(2, DataStore.query("cvp_cls_push_template", null).size());
        runner.run("{item:'tbldel'}");
        assertEquals(0, DataStore.query("cvp_cls_info", null).size());
        assertEquals(0, DataStore.query("cvp_cls_push_template", null).size());
    }

    @Test
    void presetOrDisabledClassifiersAreGuarded() {
        DynamicObject record = DataStore.get("cvp_cls_info", classifier);
        // Setting billisperset to A marks the classifier as preset and status D disables it, so
        // delete and test are both refused and it stays stored.
        record.set("billisperset", "A");
        record.set("status", "D");
        DataStore.save(record);
        openListBehindTheLicence();
        assertEquals(Arrays.asList("tip: 组合识别器-预置识别器不可删除，请重新选择"), runner.run("{item:'tbldel'}"));
        assertEquals(Arrays.asList("tip: 组合识别器已禁用,不能进行测试。"), runner.run("{op:'bar_test'}"));
        assertEquals(1, DataStore.query("cvp_cls_info", null).size());
    }
}
