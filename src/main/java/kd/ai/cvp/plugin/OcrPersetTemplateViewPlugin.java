/*
 * Shows a preset template's sample image and the list of fields it recognises. initialize loads
 * the cvp_template record by the pkId show parameter, maps its number to a PersetEnum class
 * through AlgoMapClassEnum, and keeps that enum's constants in currentFields; dataGridBindData
 * later turns them into grid rows. createNewData loads the template again, separately, to pick the
 * sample image from the classpath. A missing template or an unmapped number leaves currentFields
 * null and the grid empty.
 */
package kd.ai.cvp.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OcrPersetTemplateViewPlugin extends AbstractFormPlugin implements ClickListener, UploadListener, DataGridBindDataListener
{
    private final Log log = LogFactory.getLog(OcrPersetTemplateViewPlugin.class);
    private static final String IMAGEAP = "imageapview";
    private static final String PERSET_IMAGE_PATH = "/persetImage/";
    private static final String PERSET_IMAGE_END = ".png";
    private static final String DATAGRID_AP = "fieldentry";
    private static final String COL_FIELDNAME = "fieldname";
    /**
     * Field enum constants of the current template, set once in initialize. The value is null when
     * the template or its class mapping is missing.
     */
    private PersetEnum[] currentFields;
    @Override
    public void initialize() {
        super.initialize();
        // 底层字段数据 currentFields
        long pkId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject currentTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
        if (currentTemplate != null) {
            String number = currentTemplate.getString("number");
            Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(number);
            if (clazz != null) {
                currentFields = clazz.getEnumConstants();
            }
        }
        // The bind listener is added even when no fields were found. In that case dataGridBindData
        // returns without supplying data.
        DataGrid dataGrid = this.getControl(DATAGRID_AP);
        dataGrid.addBindDataListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        Image imageAp = this.getView().getControl(IMAGEAP);
        imageAp.addClickListener(this);
        imageAp.addUploadListener(this);
    }
    @Override
    public void createNewData(BizDataEventArgs e) {
        long pkId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject currentTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
        Image imageap = this.getView().getControl(IMAGEAP);
        // A template that no longer exists shows no sample image.
        if (currentTemplate == null) {
            return;
        }
        String number = currentTemplate.getString("number");
        // The path comes from the template number: OPM-Passport, for example, gives
        // /persetImage/OPM-Passport.png. Because of the leading slash it is resolved from the
        // classpath root.
        String fileNamePath = PERSET_IMAGE_PATH + number + PERSET_IMAGE_END;
        try (InputStream stream = this.getClass().getResourceAsStream(fileNamePath)) {
            String base64 = OcrControlUtils.imageIoToBase64(stream);
            imageap.setUrl(base64);
        } catch (Exception ex) {
            log.error("样图操作异常: "+ex.getMessage(), ex);
        }
    }

    @Override
    public void dataGridBindData(DataGridBindDataEvent e) {
        // 判空
        if (this.currentFields == null || this.currentFields.length == 0) {
            return;
        }
        // Builds one row per enum constant, in declaration order. rk is the zero-based index and
        // seq the one-based display number, so three constants give rk 0,1,2 and seq 1,2,3.
        // fieldname holds each constant's getValue().
        DataGridRowBuilder builder = e.getDataGridRowBuilder();
        List<Object> list = new ArrayList<>(this.currentFields.length);
        for (int i = 0; i < this.currentFields.length; i++) {
            DataGridRow row = builder.buildRow();
            row.setValue("rk", i);
            row.setValue("seq", i + 1);
            row.setValue(COL_FIELDNAME, this.currentFields[i].getValue());
            list.add(row.get());
        }
        e.setData(list);
        e.addPostCol(new String[]{"rk"});
    }
}
