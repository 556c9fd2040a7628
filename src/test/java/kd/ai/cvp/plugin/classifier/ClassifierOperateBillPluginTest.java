/*
 * Tests the classifier test page, which is reached by building and testing a two-category
 * classifier on the info form. Every step on that page talks to the custom control customtda: an
 * event is sent, and the last shown line, which holds the data pushed back, is parsed by pushed or
 * pushedData. The main test previews files, deletes one and starts a task. It polls the task until
 * it leaves running, then checks the category and fields found for each file. The other test
 * checks the preview refusals and a polling error.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.plugin.Templates;
import kd.bos.orm.DataStore;
import runner.Runner;

public class ClassifierOperateBillPluginTest {
    private final Runner runner = new Runner();

    /** A classifier of two categories (an ID card, a bank card), each with its preset template, saved and tested. */
    public static void testPageOfANewClassifier(Runner runner) {
        runner.run("{open:'cvp_cls_info'}");
        runner.run("{set:'name',value:'证件分类'}");
        runner.run("{set:'classifier_method',value:'3'}");
        runner.run("{set:'doctypename',row:0,value:'身份证'}");
        runner.run("{set:'clsdesc',row:0,value:'公民身份号码'}");
        runner.run("{set:'doctypename',row:1,value:'银行卡'}");
        runner.run("{set:'clsdesc',row:1,value:'银行名称 卡号'}");
        // Rows 0 and 1 each get a preset template through the info form test's helper, which
        // decides what its last argument selects.
        ClassifierInfoBillPluginTest.pickPreset(runner, 0, 6);
        ClassifierInfoBillPluginTest.pickPreset(runner, 1, 5);
        runner.run("{item:'bar_test'}");
        // bar_test opens the test page as a child form, and child:true moves the runner onto it so
        // that later steps reach customtda.
        runner.run("{child:true}");
    }

    /** The control's data pushed for an event, from what the page showed. */
    static JSONObject pushed(List<String> shown) {
        return (JSONObject) pushedData(shown);
    }

    static Object pushedData(List<String> shown) {
        // The last shown line must start with the fixed prefix, and an empty list throws; the text
        // after the prefix is parsed as JSON, and only its data member is returned.
        return JSON.parseObject(shown.get(shown.size() - 1).substring("custom customtda: ".length())).get("data");
    }

    /**
     * Uploads the file, then sends operate_preview for it and returns the first entry of files,
     * which carries either a fileId or a refusal message.
     */
    private JSONObject preview(String name, byte[] file) throws Exception {
        runner.run(Templates.upload(name, file));
        return pushed(runner.run("{custom:'customtda',event:'operate_preview',args:[{name:'$name',url:'$url',size:'$size',type:'$type'}]}"))
                .getJSONArray("files").getJSONObject(0);
    }

    @BeforeEach
    void openTestPage() {
        DataStore.reset();
        testPageOfANewClassifier(runner);
    }

    @Test
    void filesAreClassifiedAndRecognised() throws Exception {
        JSONObject init = pushed(runner.run("{custom:'customtda',event:'init'}"));
        // The value 10 matches the 10M picture limit that the refusal message quotes in the other
        // test.
        assertEquals(10, init.getIntValue("fileSizeMax"));
        assertEquals("testTask", init.getString("sourceType"));
        List<String> fileIds = new ArrayList<>();
        fileIds.add(preview("card.png", TestFiles.png("银行名称：工商银行", "卡号：6222020200112233")).getString("fileId"));
        fileIds.add(preview("id.pdf", TestFiles.pdf(new String[]{"姓名：张三", "公民身份号码：110101199003071234"})).getString("fileId"));
        // This third file is previewed only to be deleted, so the task runs on just the two ids
        // kept in fileIds.
        String removed = preview("extra.png", TestFiles.png("其他")).getString("fileId");
        // For a deletion the pushed data is the bare boolean true, not an object, so pushedData is
        // used here instead of pushed.
        assertEquals(true, pushedData(runner.run(Templates.step("custom", "customtda", "event", "operate_deleteFile", "args", "{\"fileIds\":\"" + removed + "\"}"))));
        // The two kept ids are sent as one comma-joined string.
        runner.run("{custom:'customtda',event:'operate_test',args:{fileIds:'" + String.join(",", fileIds) + "',clsId:'$clsId',isNew:true}}");
        JSONObject result = null;
        // Polls at most 100 times, 100 ms apart, so for about ten seconds. A null result means
        // nothing has been read yet, and the loop stops on any status other than running.
        for (int i = 0; i < 100 && (result == null || "running".equals(result.getString("status"))); i++) {
            runner.run("{wait:100}");
            result = pushed(runner.run("{custom:'customtda',event:'operate_polling',args:{taskId:'$taskId'}}"));
        }
        assertEquals("success", result.getString("status"), result.toJSONString());
        JSONArray files = result.getJSONArray("claData");
        // Results follow upload order: the bank card went first, so index 0 is 银行卡 and index 1 is
        // 身份证.
        assertEquals("银行卡", files.getJSONObject(0).getString("category"));
        assertEquals("6222020200112233", files.getJSONObject(0).getJSONObject("fields").getString("卡号"));
        assertEquals("身份证", files.getJSONObject(1).getString("category"));
        assertEquals("张三", files.getJSONObject(1).getJSONObject("fields").getString("姓名"));
    }

    @Test
    void previewRefusesWrongTypesAndLargeFiles() throws Exception {
        assertEquals("文件类型有误，可支持的类型：jpg,jpeg,png,pdf", preview("a.gif", new byte[]{1}).getString("message"));
        // The uploaded bytes are tiny. The preview args state a size of 9000000, so the 8M pdf
        // limit is judged on that stated size.
        runner.run(Templates.upload("big.pdf", new byte[]{'%', 'P', 'D', 'F'}));
        List<String> big = runner.run("{custom:'customtda',event:'operate_preview',args:[{name:'big.pdf',url:'$url',size:9000000,type:'pdf'}]}");
        assertEquals("文件超出限制，图片不超过10M，pdf不超过8M。", pushed(big).getJSONArray("files").getJSONObject(0).getString("message"));
        // Task id 1 was never created, so polling returns an error message instead of a status.
        JSONObject error = pushed(runner.run("{custom:'customtda',event:'operate_polling',args:{taskId:'1'}}"));
        assertEquals("operate_polling组合识别异常:任务不存在，请核实后再试。", error.getString("message"));
    }
}
