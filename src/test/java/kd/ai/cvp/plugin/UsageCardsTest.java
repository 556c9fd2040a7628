/*
 * Checks the usage pages. The call-dosage page counts invoke records per service area into labels,
 * the subscription page shows nothing more without a licence group, and the remaining-usage page
 * hides its licence cards while pulling unfinished comparison and extraction tasks. Records are
 * either created directly in the store or produced by running the test pages of the classifier,
 * comparison, extraction, tamper detection and effect features, using helpers from other test
 * classes. Work that finishes in the background is awaited by polling.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.ai.cvp.plugin.classifier.ClassifierOperateBillPluginTest;
import kd.ai.cvp.plugin.tda.TdaInfoPluginTest;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class UsageCardsTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * Stores one invoke record with a status code and a template id, as a service call would leave
     * it.
     */
    private static void invoked(String status, long templateId) {
        DynamicObject record = ORM.create().newDynamicObject("cvp_api_invoke_info");
        record.set("status", status);
        record.set("templateid", templateId);
        DataStore.save(record);
    }

    @Test
    void callVolumeCountsTheInvokeRecordsOfEachArea() {
        // The first preset template (isvalid "1") supplies a real template id, so the reset store
        // must still hold the presets.
        long preset = (long) DataStore.query("cvp_template", new QFilter[]{new QFilter("isvalid", "=", "1")}).get(0).getPkValue();
        // Stores eleven records, one per status code.
        for (String status : new String[]{"A", "C", "M", "D", "E", "F", "G", "J", "K", "P", "X"}) {
            invoked(status, preset);
        }
        // Adds a B record on a template id that no record has; the label counts below add up to
        // 3+1+3+1+2+1 = 11, matching the eleven records above.
        invoked("B", 424242L);
        List<String> shown = runner.run("{open:'cvp_call_dosage'}");
        // The first output line is left out; the labels follow it.
        assertEquals(Arrays.asList("label labelap: 3", "label labelap2: 1", "label labelap21: 3", "label labelap23: 1",
                "label labelap231: 2", "label detectimes: 1"), shown.subList(1, shown.size()));
    }

    @Test
    void oneRunOnEachTestPageCountsOneCallInItsArea() throws Exception {
        // Runs the classifier test page once: the customtda control is initialised, a card image
        // is uploaded, and operate_test runs on it.
        ClassifierOperateBillPluginTest.testPageOfANewClassifier(runner);
        runner.run("{custom:'customtda',event:'init'}");
        runner.run(Templates.upload("card.png", TestFiles.png("卡号：6222020200112233")));
        runner.run("{custom:'customtda',event:'operate_test',args:{fileIds:'$url',clsId:'$clsId',isNew:true}}");
        // A second Runner drives the comparison page alongside this one.
        Runner tda = new Runner();
        tda.run(TdaInfoPluginTest.openPage(TdaInfoPluginTest.contractPlan()));
        TdaInfoPluginTest.compare(tda);
        // Plan ie_mp_A39B74A5 is looked up by number; it exists once contractPlan has run above.
        Object plan = DataStore.query("cvp_ie_mouldplan", new QFilter[]{new QFilter("number", "=", "ie_mp_A39B74A5")}).get(0).getPkValue();
        runner.run(Templates.step("open", "cvp_ie_extract", "params", Templates.step("planId", plan, "operate_type", "test")));
        runner.run("{custom:'customtda',event:'startExtract',args:{url:'$url'}}");
        runner.run("{open:'cvp_tamper_detect_test'}");
        runner.run(Templates.step("upload", TestFiles.file("photo.png", TestFiles.png("照片")), "into", "attachmentpanel"));
        runner.run("{item:'startdetect'}");
        runner.run("{open:'cvp_ctie_effect'}");
        runner.run(Templates.step("upload", TestFiles.file("report.pdf", TestFiles.pdf(new String[]{"年度报告"})), "into", "customcontrolap"));
        runner.run("{custom:'customcontrolap',event:'startExtract',args:{fileName:'$name',url:'$url'}}");
        // Each area shows one call except labelap2, which none of these runs touch.
        List<String> expected = Arrays.asList("label labelap: 1", "label labelap2: 0", "label labelap21: 1", "label labelap23: 1",
                "label labelap231: 1", "label detectimes: 1");
        List<String> labels = null;
        // The counts may appear later, so the page is reopened up to 50 times, 100 ms apart, until
        // the labels match; the assertion then reports the last labels read.
        for (int i = 0; i < 50 && !expected.equals(labels); i++) {
            runner.run("{wait:100}");
            labels = runner.run("{open:'cvp_call_dosage'}").stream().filter(l -> l.startsWith("label ")).collect(Collectors.toList());
        }
        assertEquals(expected, labels);
    }

    @Test
    void subscriptionPeriodIsLeftAsItIsWithoutALicenceGroup() {
        // Without a licence group the page only reports being opened.
        assertEquals(Arrays.asList("open cvp_current_order_date"), runner.run("{open:'cvp_current_order_date'}"));
    }

    @Test
    void remainingUsageHidesEveryCardAndPullsTheUnfinishedTasks() throws Exception {
        // contractPlan stores the extraction plan that the service call below names by number.
        TdaInfoPluginTest.contractPlan();
        String base = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "v1.pdf", TestFiles.pdf(new String[]{"甲方：星河科技", "金额：1000元"}));
        String compare = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "v2.pdf", TestFiles.pdf(new String[]{"甲方：星河科技", "金额：2000元"}));
        // Starts a comparison task on two PDF versions and an extraction task through the service;
        // both are recorded as history.
        TdaUtils.tdaCreateTaskForMservice(base, compare, "TDA-1", null);
        new OcrServiceImpl().createTieTask4OpenAPI(base, null, "ie_mp_A39B74A5");
        List<String> shown = runner.run("{open:'cvp_remain_dosage'}");
        // The second output line hides all seven licence cards.
        assertEquals("visible false: lic_procvprn, lic_ai_cvp_com, lic_ai_cvp_dif, lic_ai_cvp_lic, lic_ai_cvp_ext, lic_procvpd, lic_procvpr", shown.get(1));
        // While either first history record is still running, the loop waits 100 ms and reopens
        // the page, which pulls the unfinished tasks; it runs at most 100 rounds.
        for (int i = 0; i < 100 && (running("cvp_tda_task_history", "billstatus") || running("cvp_ie_history", "extractstatus")); i++) {
            Thread.sleep(100);
            runner.run("{open:'cvp_remain_dosage'}");
        }
        assertEquals("success", DataStore.query("cvp_tda_task_history", null).get(0).getString("billstatus"));
        assertEquals("success", DataStore.query("cvp_ie_history", null).get(0).getString("extractstatus"));
        // The extraction result holds the party name from the base PDF.
        assertTrue(DataStore.query("cvp_ie_history", null).get(0).getString("result").contains("星河科技"));
    }

    /**
     * Reads only the first record and throws when the entity has none.
     */
    private static boolean running(String entity, String statusField) {
        return "running".equals(DataStore.query(entity, null).get(0).getString(statusField));
    }
}
