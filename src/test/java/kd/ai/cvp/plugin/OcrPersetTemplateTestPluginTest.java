/*
 * Tests the preset template test dialog. Before each test the bill_certs list is opened, row 6
 * selected and its test dialog made current; uploads then go into the customtexttable control,
 * followed by a custom operate_test event. The shown lines carry either the recognised fields or a
 * tip.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.TestFiles;
import runner.Runner;

class OcrPersetTemplateTestPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void openTestOfIdCardFront() {
        runner.run("{list:'cvp_perset_template',params:{biztype:'bill_certs'}}");
        // Row 6 of bill_certs must be the ID card front template, whose markdownName the init test
        // checks.
        runner.run("{select:[6]}");
        runner.run("{item:'testpersettemplate'}");
        // Makes the opened test dialog the current view so the steps below act on it.
        runner.run("{child:true}");
    }

    private String test(String name, byte[] file) throws Exception {
        runner.run("{upload:'" + TestFiles.file(name, file) + "',into:'customtexttable'}");
        // The $ values are filled by the Runner from the last upload; the shown lines are joined
        // so a test can search them as one string.
        List<String> shown = runner.run("{custom:'customtexttable',event:'operate_test',args:{fileName:'$name',fileSize:'$size',fileType:'$type',url:'$url'}}");
        return String.join("\n", shown);
    }

    @Test
    void uploadedImageIsRecognised() throws Exception {
        String shown = test("id.png", TestFiles.png("姓名：李四", "公民身份号码：110101199003071234"));
        assertTrue(shown.contains("\"eventName\":\"operate_test\""), shown);
        // Fields not found in the image stay as empty strings, in a fixed order.
        assertTrue(shown.contains("\"fields\":{\"姓名\":\"李四\",\"性别\":\"\",\"民族\":\"\",\"出生\":\"\",\"住址\":\"\",\"公民身份号码\":\"110101199003071234\"}"), shown);
    }

    @Test
    void multiPagePdfRecognisesTheFirstPage() throws Exception {
        String shown = test("id.pdf", TestFiles.pdf(new String[]{"姓名：张三"}, new String[]{"姓名：李四"}));
        // A multi-page PDF gets a tip first, and only its first page is recognised.
        assertTrue(shown.startsWith("tip: 文件“id.pdf”上传成功，多页pdf仅支持识别首页内容。"), shown);
        assertTrue(shown.contains("\"姓名\":\"张三\""), shown);
    }

    @Test
    void unsupportedOrFalseFilesAreRefused() throws Exception {
        assertTrue(test("id.gif", new byte[]{'G', 'I', 'F', '8'}).contains("测试异常:不支持的文件类型，请确认后重试。"));
        // PDF bytes named .png are refused because the content does not match the type, not
        // because of the type itself.
        assertTrue(test("id.png", TestFiles.pdf(new String[]{"姓名：王五"})).contains("测试异常:文件内容与文件类型不符，请确认后重试。"));
        runner.run("{upload:'" + TestFiles.file("id.png", TestFiles.png("姓名：张三")) + "',into:'customtexttable'}");
        // 8388609 is one byte over 8388608, so the size check refuses it.
        assertTrue(runner.run("{custom:'customtexttable',event:'operate_test',args:{fileType:'png',fileSize:'8388609',url:'$url'}}")
                .get(0).contains("测试异常:文件超过默认支持大小，请上传合适大小的文件进行测试。"));
    }

    @Test
    void initSendsTheControlItsSetup() {
        String shown = runner.run("{custom:'customtexttable',event:'init'}").get(0);
        assertTrue(shown.contains("\"markdownName\":\"OPM-IDCardFront\"") && shown.contains("\"url\":\"http://localhost/ierp/attachment/upload.do\""), shown);
        // webStatus shows nothing.
        assertEquals(0, runner.run("{custom:'customtexttable',event:'webStatus'}").size());
    }
}
