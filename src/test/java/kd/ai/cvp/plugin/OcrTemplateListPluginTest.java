/*
 * Exercises the custom-template list by driving its operations through the Runner and checking the
 * stored records, files and messages. Each test starts from two templates built through the
 * wizard. Custom templates are stored in cvp_template as pairs: a record with bindingdata "0",
 * which the list shows, and a record with bindingdata "1", whose primary key sits in the first
 * record's bindingid. The tests cover modify, copy and new opening the wizard, delete guarded by
 * plan usage, disable and enable on both records of a pair, and an Excel export that is edited
 * with POI and imported back.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class OcrTemplateListPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void twoTemplates() throws Exception {
        // Clearing the store first makes the two templates created below the only custom ones the
        // tests see.
        DataStore.reset();
        Templates.create(runner, "采购合同");
        Templates.create(runner, "销售合同");
        // The list is opened again so each test starts on a list view that holds both rows.
        runner.run("{list:'cvp_template'}");
    }

    /**
     * Returns the user-made templates (isvalid "0") on one side of a pair: "0" for the records the
     * list shows, "1" for their bound records.
     */
    private static List<DynamicObject> custom(String bindingdata) {
        return DataStore.query("cvp_template", new QFilter[]{new QFilter("isvalid", "=", "0").and("bindingdata", "=", bindingdata)});
    }

    @Test
    void newModifyAndCopyOpenTheDesigner() {
        DynamicObject a = custom("0").get(0);
        Object pk = a.getPkValue();
        // Selecting row 0 and modifying opens the wizard with ismodify and the first stored
        // template's key; the open instruction is the second output line.
        runner.run("{select:[0]}");
        assertEquals("open cvp_template {\"ismodify\":true,\"billId\":" + pk + "}", runner.run("{op:'modify'}").get(1));
        runner.run("{child:true}");
        DynamicObject opened = runner.current().getModel().getDataEntity();
        assertEquals(Arrays.asList(a.getString("name"), a.getString("templateimg")), Arrays.asList(opened.getString("name"), opened.getString("templateimg")));
        // Renaming and pressing next saves the page and moves to the reference tab.
        runner.run("{set:'name',value:'采购合同二'}");
        assertEquals(Arrays.asList("tab guidecontent: renfencefiled"), runner.run("{click:'btnnext'}"));
        // There are still two bound records, so modifying updates the existing bound record found
        // through bindingid, and that record's name follows the edit.
        assertEquals(2, custom("1").size());
        assertEquals("采购合同二", DataStore.get("cvp_template", a.get("bindingid")).getString("name"));
        runner.run("{close:true}");
        runner.run("{select:[0]}");
        // Copy opens the wizard with iscopy and the same key; pressing next then saves a third
        // shown record.
        assertEquals("open cvp_template {\"iscopy\":true,\"billId\":" + pk + "}", runner.run("{op:'copy'}").get(1));
        runner.run("{child:true}");
        runner.run("{click:'btnnext'}");
        // Index 2 is the new record: it carries the renamed name and the source's tag info, but
        // has its own number and its own bound record, which holds the tag info too.
        DynamicObject copy = custom("0").get(2);
        assertEquals(Arrays.asList("采购合同二", Templates.TAGINFO), Arrays.asList(copy.getString("name"), copy.getString("temptageinfo")));
        assertFalse(copy.getString("number").equals(a.getString("number")) || copy.get("bindingid").equals(a.get("bindingid")));
        assertEquals(Templates.TAGINFO, DataStore.get("cvp_template", copy.get("bindingid")).getString("temptageinfo"));
        runner.run("{close:true}");
        // New opens the designer as well; only the open instruction is checked.
        assertTrue(runner.run("{op:'new'}").contains("open cvp_template"));
    }

    @Test
    void deleteRemovesTheTemplatePairAndPicturesUnlessAPlanUsesIt() {
        // The second template gets a plan config whose templatenumber is its bound record's key,
        // which is what blocks its deletion below.
        DynamicObject used = custom("0").get(1);
        DynamicObject config = ORM.create().newDynamicObject("cvp_plan_config");
        config.set("templatenumber", used.get("bindingid"));
        config.set("templateconfig", "{\"name\":\"销售合同\"}");
        DataStore.save(config);
        // The picture path is read before deleting, so its removal from the image service can be
        // checked afterwards.
        String picture = custom("0").get(0).getString("templateimg");
        runner.run("{select:[0]}");
        // Deleting row 0 drops both records of its pair, leaving one of each, and removes its
        // picture.
        assertEquals("success: 操作成功", runner.run("{item:'tbldel'}").get(0));
        assertEquals(1, custom("0").size());
        assertEquals(1, custom("1").size());
        assertFalse(FileServiceFactory.getImageFileService().exists(picture));
        // The remaining row is the used template; deleting it yields a tip that names it, and the
        // template stays.
        runner.run("{select:[0]}");
        assertEquals("tip: 【销售合同】模板已被方案关联使用不可以被删除,请重新选择", runner.run("{item:'tbldel'}").get(0));
    }

    @Test
    void disableAndEnableSetTheStatusOfBothRecords() {
        runner.run("{select:[0]}");
        runner.run("{item:'tbldisable'}");
        // Disabling sets status C on both the shown record and its bound record; enabling sets A
        // on both.
        assertEquals(Arrays.asList("C", "C"), Arrays.asList(custom("0").get(0).getString("status"), custom("1").get(0).getString("status")));
        runner.run("{select:[0]}");
        runner.run("{item:'btnenable'}");
        assertEquals(Arrays.asList("A", "A"), Arrays.asList(custom("0").get(0).getString("status"), custom("1").get(0).getString("status")));
    }

    /**
     * Exports both rows and returns the file bytes: the first output line is "export " followed by
     * a temp-file cache key, which is read back through the cache.
     */
    private byte[] export() {
        runner.run("{select:[0,1]}");
        String url = runner.run("{item:'exportdata'}").get(0).substring("export ".length());
        return StreamHandleUtils.copyStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    private List<String> importFile(byte[] xlsx) throws Exception {
        // The reset removes the exported templates so their numbers do not clash on import; then
        // the list is reopened, the import dialog is opened as a child, and the file is uploaded
        // before confirming.
        DataStore.reset();
        runner.run("{list:'cvp_template'}");
        runner.run("{item:'importdata'}");
        runner.run("{child:true}");
        runner.run(Templates.step("upload", TestFiles.file("t.xlsx", xlsx), "into", "uploadap"));
        return runner.run("{click:'btnok'}");
    }

    @Test
    void exportedTemplatesImportBackWithPicturesAndTableHead() throws Exception {
        // Both rows are saved, and every imported shown record regains its tag info, table head,
        // reference info, a stored picture and a bound record that its bindingid resolves to.
        assertEquals(Arrays.asList("import: 2 saved"), importFile(export()));
        List<DynamicObject> imported = custom("0");
        assertEquals(Arrays.asList("采购合同", "销售合同"), imported.stream().map(t -> t.getString("name")).sorted().collect(Collectors.toList()));
        for (DynamicObject t : imported) {
            assertEquals(Templates.TAGINFO, t.getString("temptageinfo"));
            assertEquals("[\"品名\",\"数量\"]", t.getString("temptablehead"));
            assertEquals(Templates.RENFENCE, t.getString("temprenfenceinfo"));
            assertTrue(FileServiceFactory.getImageFileService().exists(t.getString("templateimg")));
            assertEquals(t.get("bindingid"), DataStore.get("cvp_template", t.get("bindingid")).getPkValue());
        }
        // A plan on cvp_sample_bill that picks an imported bound template lists the table column
        // 明细.数量 among its fields, so the table head survived the round trip.
        runner.run("{open:'cvp_plan'}");
        runner.run("{set:'businessobject',value:'cvp_sample_bill'}");
        List<String> plan = runner.run(Templates.step("set", "choosetemplatebase", "value", Arrays.asList(imported.get(0).get("bindingid"))));
        assertTrue(plan.contains("value recfiled[3] = 明细.数量"), plan.toString());
    }

    /**
     * Rewrites one workbook in memory. One branch copies POI row 4's column-0 number into row 5,
     * the sheet's sixth row, so the second template repeats the first one's number. The other
     * branch removes the drawing's second picture anchor, so the second template loses its
     * picture. Import messages count rows from 1, hence "row 6".
     */
    private static byte[] edit(byte[] xlsx, boolean duplicateNumber) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            XSSFSheet sheet = book.getSheetAt(0);
            if (duplicateNumber) {
                sheet.getRow(5).getCell(0).setCellValue(sheet.getRow(4).getCell(0).getStringCellValue());
            } else {
                ((XSSFDrawing) sheet.getDrawingPatriarch()).getCTDrawing().removeTwoCellAnchor(1);
            }
            // The edited book is written to a new byte array; try-with-resources closes the book
            // afterwards.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void importRefusesDuplicateNumbersRowsWithoutPictureAndUnreadableFiles() throws Exception {
        byte[] exported = export();
        List<String> duplicate = importFile(edit(exported, true));
        // The duplicate row is reported with its row and number and skipped, while the first row
        // is still saved along with its picture.
        assertTrue(duplicate.get(0).matches("import row 6: 校验异常，已存在相同的编码为OCRTEMPLATE-\\d+的数据，目前仅允许引入不同编码的模板数据。"), duplicate.get(0));
        assertEquals("import: 1 saved", duplicate.get(1));
        assertEquals(1, custom("0").size());
        assertTrue(FileServiceFactory.getImageFileService().exists(custom("0").get(0).getString("templateimg")));
        // A row without a picture is refused with the list of required parts; the other row is
        // saved.
        assertEquals(Arrays.asList("import row 6: 必须包含模板编码、模板名称、模板识别标注信息、模板参照信息、模板原图。", "import: 1 saved"),
                importFile(edit(exported, false)));
        // Bytes that are not a workbook save nothing; the summary is read from the last line,
        // since other lines may come before it.
        List<String> notAWorkbook = importFile("png".getBytes());
        assertEquals("import: 0 saved", notAWorkbook.get(notAWorkbook.size() - 1), notAWorkbook.toString());
    }
}
