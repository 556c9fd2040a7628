package kd.ai.cvp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import runner.Runner;

class ClassifierSaveOpTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void newClassifier() {
        DataStore.reset();
        runner.run("{open:'cvp_cls_info'}");
    }

    private List<String> save(String method, String... rows) {
        runner.run("{set:'classifier_method',value:'" + method + "'}");
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i].split("/", -1);
            runner.run("{set:'doctypename',row:" + i + ",value:'" + row[0] + "'}");
            runner.run("{set:'clsdesc',row:" + i + ",value:'" + row[1] + "'}");
        }
        return runner.run("{op:'save'}");
    }

    @Test
    void validClassifierIsSaved() {
        assertEquals(Arrays.asList("op save: done"), save("3", "发票/增值税发票", "合同/采购合同"));
        assertEquals(1, DataStore.query("cvp_cls_info", null).size());
    }

    @Test
    void llmMethodNeedsTemplateRows() {
        assertEquals(Arrays.asList("validation: 模板信息必须填写，请填写后重试。"), save("3"));
        assertEquals(0, DataStore.query("cvp_cls_info", null).size());
    }

    @Test
    void llmMethodReportsEveryBlankAndRepeatedRow() {
        assertEquals(Arrays.asList(
                "validation: 第1行单据体中分类依据描述不允许为空。",
                "validation: “文件类别”【发票】有重复，文档分类模板信息不允许重复，请修改后再保存。",
                "validation: 第3行单据体中模板分类类别不允许为空。",
                "validation: 第3行单据体中分类依据描述不允许为空。"),
                save("3", "发票/", "发票/增值税发票", "/"));
    }

    @Test
    void keywordMethodsNeedTwoRows() {
        assertEquals(Arrays.asList("validation: 关键字分类识别时，模板信息必须填写并且至少填写两行。"), save("1", "发票/"));
        assertEquals(Arrays.asList("op save: done"), save("2", "发票/", "合同/"));
    }
}
