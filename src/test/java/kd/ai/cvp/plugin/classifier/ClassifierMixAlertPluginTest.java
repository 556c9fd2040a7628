/*
 * Drives the mixed-template alert dialog through the runner: opening it with an operateKey shows a
 * warning label, OK returns select=true with that key and closes the dialog, and cancel closes it
 * without returning data.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import runner.Runner;

class ClassifierMixAlertPluginTest {
    private final Runner runner = new Runner();

    @Test
    void okReturnsSelectAndOperateKey() {
        List<String> shown = runner.run("{open:'cvp_cls_mixalert',params:{operateKey:'bar_save'}}");
        // Index 1 is the label line; the assertion message prints it when the prefix does not
        // match.
        assertTrue(shown.get(1).startsWith("label labelap: “自定义模板”和“预置票证结构化提取”暂不支持"), shown.get(1));
        assertEquals(Arrays.asList("return {\"select\":\"true\",\"operateKey\":\"bar_save\"}", "close cvp_cls_mixalert"),
                runner.run("{click:'btnok'}"));
    }

    @Test
    void cancelClosesWithoutData() {
        runner.run("{open:'cvp_cls_mixalert',params:{operateKey:'bar_test'}}");
        assertEquals(Arrays.asList("close cvp_cls_mixalert", "op close: done"), runner.run("{click:'btncancel'}"));
    }
}
