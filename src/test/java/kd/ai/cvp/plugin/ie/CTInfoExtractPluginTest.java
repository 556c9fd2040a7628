/*
 * Tests the contract parsing page, whose control customcontrolap receives its results after
 * startExtract has returned. parse uploads into that control and starts extraction. It then drains
 * the session until a showExtractResult or validateFailed message arrives, and returns the last
 * custom message. The tests check the result for a two-page pdf, its saved history and its replay
 * from the history list. They also check that a bad page range and an unsupported file are
 * refused.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.plugin.Templates;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import runner.Runner;

class CTInfoExtractPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void openParsingPage() {
        DataStore.reset();
        runner.run("{open:'cvp_ctie_effect'}");
    }

    /** Uploads the file and starts parsing; returns what the control receives at the end. */
    private JSONObject parse(String name, byte[] file) throws Exception {
        runner.run(Templates.step("upload", TestFiles.file(name, file), "into", "customcontrolap"));
        List<String> shown = runner.run("{custom:'customcontrolap',event:'startExtract',args:{fileName:'$name',url:'$url'}}");
        // Waits up to 200 rounds of 100 ms, about twenty seconds. Messages pushed after
        // startExtract returns are seen only by draining the current session into shown.
        for (int i = 0; i < 200 && shown.stream().noneMatch(l -> l.contains("\"type\":\"showExtractResult\"") || l.contains("validateFailed")); i++) {
            Thread.sleep(100);
            shown.addAll(SessionManager.getCurrent().drain());
        }
        // reduce keeps the last matching line, and get throws if the control received nothing.
        String last = shown.stream().filter(l -> l.startsWith("custom customcontrolap: ")).reduce((a, b) -> b).get();
        return JSON.parseObject(last.substring("custom customcontrolap: ".length()));
    }

    @Test
    void uploadedPdfIsParsedAndItsHistoryReplays() throws Exception {
        JSONObject shown = parse("report.pdf", TestFiles.pdf(new String[]{"年度报告", "合同编号：HT-001"}, new String[]{"第二页内容"}));
        JSONObject result = shown.getJSONObject("data").getJSONObject("extractResult");
        assertEquals("success", result.getString("status"), result.toJSONString());
        assertTrue(result.toJSONString().contains("HT-001") && result.toJSONString().contains("第二页内容"), result.toJSONString());
        // Both pages' text starts on the same line, so their boxes share a top edge, whatever their heights.
        JSONArray layouts = result.getJSONArray("layouts");
        assertEquals(layouts.getJSONObject(0).getJSONObject("bbox").getIntValue("y"), layouts.getJSONObject(1).getJSONObject("bbox").getIntValue("y"), layouts.toJSONString());
        // Parsing also writes a history record whose status matches the result.
        assertEquals("success", DataStore.query("cvp_ctie_effect_history", null).get(0).getString("status"));
        runner.run("{list:'cvp_ctie_effect_history'}");
        runner.run("{select:[0]}");
        List<String> replay = runner.run("{op:'showresult'}");
        assertTrue(replay.stream().anyMatch(l -> l.contains("\"type\":\"showHistory\"") && l.contains("HT-001")), replay.toString());
    }

    @Test
    void badPageRangesAndFileTypesAreRefused() throws Exception {
        // Index 1 holds the tip; '1-x' is refused because x is not a page number.
        assertEquals("tip: 自定义页面范围格式不正确。", runner.run("{set:'custompage',value:'1-x'}").get(1));
        // The refusal comes back as a validateFailed message, which also ends the wait inside
        // parse.
        JSONObject refused = parse("tool.exe", new byte[]{'M', 'Z'});
        assertEquals("validateFailed", refused.getString("type"));
        assertEquals("不支持该文件格式。", refused.getJSONObject("data").getString("message"));
    }
}
