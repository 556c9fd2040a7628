/*
 * Tests two dialogs opened from an IE plan form that has two table rows, items and fees.
 * openChildOfAPlan fills those rows, shows the dialog with custom parameters given in pairs, and
 * moves the runner onto it. The table dialog must reject an empty, duplicate or malformed key
 * before it returns the old and new keys. The prompt dialog returns its sample text for the
 * template name it was given.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import runner.Runner;

class IeDialogsTest {
    private final Runner runner = new Runner();

    private void openChildOfAPlan(String formId, Object... params) {
        runner.run("{open:'cvp_ie_mouldplan'}");
        runner.run("{set:'tableKey',row:0,value:'items'}");
        runner.run("{set:'tablename',row:0,value:'明细'}");
        runner.run("{set:'tableKey',row:1,value:'fees'}");
        runner.run("{set:'tablename',row:1,value:'费用'}");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // params alternate name and value, so an odd length throws at params[i + 1], and every
        // name must be a String.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        runner.current().showForm(p);
        runner.run("{child:true}");
    }

    @Test
    void tableFieldDialogChecksAndReturnsTheKey() {
        openChildOfAPlan("cvp_ie_edittable", "seq", 2, "tableKey", "fees", "tablename", "费用");
        runner.run("{set:'tableKey',value:''}");
        assertEquals(Arrays.asList("error: 表格字段的key不能为空。"), runner.run("{click:'btnok'}"));
        runner.run("{set:'tableKey',value:'items'}");
        // items already exists on the plan's row 0, so the duplicate check sees the parent form's
        // rows.
        assertEquals(Arrays.asList("error: 表格字段的key已存在，请重新输入。"), runner.run("{click:'btnok'}"));
        runner.run("{set:'tableKey',value:'fee list'}");
        assertEquals(Arrays.asList("error: 表格输出名称必须由英文数字下划线横线组合。"), runner.run("{click:'btnok'}"));
        runner.run("{set:'tableKey',value:'fee_list'}");
        String returned = runner.run("{click:'btnok'}").get(0);
        assertEquals(JSON.parseObject("{oldtableKey:'fees',tablename:'费用',tableKey:'fee_list'}"), JSON.parseObject(returned.substring("return ".length())));
    }

    @Test
    void promptDialogReturnsTheChosenSample() {
        openChildOfAPlan("cvp_ie_llmprompt", "templateName", "llmoutput");
        String shown = runner.run("{click:'btnok'}").get(0);
        // Only the text before the first literal backslash-n is compared.
        assertEquals("return {\"fkey\":\"llmoutput\",\"value\":\"例1：仅输出金额值，不要带$￥等符号，输出示例：300。", shown.substring(0, shown.indexOf(" \\n")));
    }
}
