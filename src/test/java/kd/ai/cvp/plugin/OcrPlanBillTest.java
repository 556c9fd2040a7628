/*
 * Tests the OCR plan bill cvp_plan: a new bill gets a generated number, and the proxy button opens
 * the proxy configuration list as a child view.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import runner.Runner;

class OcrPlanBillTest {
    private final Runner runner = new Runner();

    @Test
    void newPlanGetsANumber() {
        String shown = runner.run("{open:'cvp_plan'}").get(1);
        // The number is OCRPLAN- followed by exactly 13 digits.
        assertTrue(shown.matches("value number = OCRPLAN-\\d{13}"), shown);
    }

    @Test
    void proxyButtonOpensTheProxyList() {
        runner.run("{open:'cvp_plan'}");
        assertEquals("open list cvp_proxy_config", runner.run("{click:'buttonap'}").get(0));
        runner.run("{child:true}");
        assertTrue(runner.current() instanceof ListView);
    }
}
