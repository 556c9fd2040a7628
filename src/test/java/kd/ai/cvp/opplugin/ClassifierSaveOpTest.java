/*
 * Tests saving a classifier bill cvp_cls_info. Each test opens a new, named bill through the
 * Runner, sets the method and template rows, and checks the validation lines and what the
 * DataStore holds. Keyword rules are checked by running ClassifierSaveValidator directly on the
 * form's data entity instead of saving.
 */
package kd.ai.cvp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.opplugin.validator.ClassifierSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.DataStore;
import runner.Runner;

class ClassifierSaveOpTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void newClassifier() {
        DataStore.reset();
        runner.run("{open:'cvp_cls_info'}");
        runner.run("{set:'name',value:'票据分类'}");
    }

    /**
     * Each row is given as name/description; rows fill the entry from row 0 in order, and the
     * lines shown by the save are returned.
     */
    private List<String> save(String method, String... rows) {
        runner.run("{set:'classifier_method',value:'" + method + "'}");
        for (int i = 0; i < rows.length; i++) {
            // The limit -1 keeps empty trailing parts, so "发票/" gives a blank description and "/"
            // gives two blanks rather than a shorter array.
            String[] row = rows[i].split("/", -1);
            runner.run("{set:'doctypename',row:" + i + ",value:'" + row[0] + "'}");
            runner.run("{set:'clsdesc',row:" + i + ",value:'" + row[1] + "'}");
        }
        return runner.run("{op:'save'}");
    }

    @Test
    void validClassifierIsSaved() {
        // Method 3 with two filled rows saves exactly one bill and makes bar_complete visible.
        assertEquals(Arrays.asList("op save: done", "visible true: bar_complete"), save("3", "发票/增值税发票", "合同/采购合同"));
        assertEquals(1, DataStore.query("cvp_cls_info", null).size());
    }

    @Test
    void llmMethodNeedsTemplateRows() {
        assertEquals(Arrays.asList("validation: 模板信息必须填写，请填写后重试。"), save("3"));
        assertEquals(0, DataStore.query("cvp_cls_info", null).size());
    }

    @Test
    void llmMethodReportsEveryBlankAndRepeatedRow() {
        // All faults come back from one save in row order: row 1 has a blank description, row 2
        // repeats row 1's category, and row 3 is blank in both columns.
        assertEquals(Arrays.asList(
                "validation: 第1行单据体中分类依据描述不允许为空。",
                "validation: “文件类别”【发票】有重复，文档分类模板信息不允许重复，请修改后再保存。",
                "validation: 第3行单据体中模板分类类别不允许为空。",
                "validation: 第3行单据体中分类依据描述不允许为空。"),
                save("3", "发票/", "发票/增值税发票", "/"));
    }

    @Test
    void keywordMethodsNeedTwoRows() {
        runner.run("{set:'classifier_method',value:'2'}");
        runner.run("{set:'keyoword',row:0,value:'发票'}");
        // The validator sees the live bill entity, so the row set below is visible to the second
        // run without fetching again.
        DynamicObject classifier = ((BillModel) runner.current().getModel()).getDataEntity();
        MainEntityType type = EntityMetadataCache.getDataEntityType("cvp_cls_info");
        assertEquals(Arrays.asList("关键字分类识别时，模板信息必须填写并且至少填写两行。"),
                new ClassifierSaveValidator().run(type, new ExtendedDataEntity[]{new ExtendedDataEntity(classifier)}));
        runner.run("{set:'keyoword',row:1,value:'合同'}");
        assertEquals(0, new ClassifierSaveValidator().run(type, new ExtendedDataEntity[]{new ExtendedDataEntity(classifier)}).size());
    }
}
