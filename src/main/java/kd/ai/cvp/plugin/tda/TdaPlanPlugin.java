/*
 * Bill plugin for a difference-comparison result plan, always shown as a modal dialog. Three
 * checkbox fields (footer, header, contents) are stored as one comma-separated code string in
 * "mulignore". When a plan is loaded or created, that string is decoded back into the checkboxes
 * through TdaPlanIgnore. Before each save, the checkboxes are encoded into the string again.
 * Checking "supportentity" while the entry grid is empty seeds three default difference-type rows.
 * Saving with it unchecked deletes all entry rows. A successful save notifies the parent view and
 * closes the dialog.
 */
package kd.ai.cvp.plugin.tda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.tda.TdaPlanIgnore;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;

/**
 * <p>
 * 描述：
 * 差异比对结果方案设置
 * </p>
 *
 */

public class TdaPlanPlugin extends AbstractBillPlugIn implements ItemClickListener, ClickListener {

    private static final String KEY_SAVE = "save";
    private static final String ITEM_ADD = "additem";
    private static final String ITEM_UPDATE = "updateitem";
    private static final String ITEM_DELETE = "deleteitem";
    private static final String ITEM_BIZDIFF = "bizdiffitem";
    private static final String ITEM_COMMON = "commonitem";
    /**
     * Code string for the ignore checkboxes: footer is 1, header is 2, contents is 3, each
     * followed by a comma, e.g. "1,3,".
     */
    private static final String KEY_MULIGNORE = "mulignore";
    private static final String ITEM_FOOTERITEM = "footeritem";
    private static final String ITEM_HEADERITEM = "headeritem";
    private static final String ITEM_CONTENTSITEM = "contentsitem";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_SUPPORTENTITY = "supportentity";
    private static final String KEY_SHOWLEVEL2 = "showlevel2";
    private static Log logger = LogFactory.getLog(TdaPlanPlugin.class);


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        OpenStyle openStyle = e.getFormShowParameter().getOpenStyle();
        // Forces a modal display whatever show type the caller requested.
        openStyle.setShowType(ShowType.Modal);
    }

    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        setDefaultValue(model);
    }

    /**
     * Builds detached template rows of the entry's item type. They are never added to the model;
     * createDefaultEntryRows copies their difftype and showname into real rows.
     */
    private List<DynamicObject> createDefaultEntryRow(){
        List<DynamicObject> objs = new ArrayList<>(16);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(KEY_ENTRYENTITY);
        EntryType entryType = entryProp.getItemType();
        DynamicObject row = new DynamicObject(entryType);
        // The three rows carry the codes total, entityDiff and commonDiff with localized display
        // names.
        row.set("difftype", "total");
        row.set("showname", ResManager.loadKDString("全部", "TdaPlanPlugin_0", "ai-cvp-plugin", new Object[0]));
        objs.add(row);
        DynamicObject row2 = new DynamicObject(entryType);
        row2.set("difftype", "entityDiff");
        row2.set("showname", ResManager.loadKDString("要素差异", "TdaPlanPlugin_1", "ai-cvp-plugin", new Object[0]));
        objs.add(row2);
        DynamicObject row3 = new DynamicObject(entryType);
        row3.set("difftype", "commonDiff");
        row3.set("showname", ResManager.loadKDString("普通差异", "TdaPlanPlugin_2", "ai-cvp-plugin", new Object[0]));
        objs.add(row3);
        return objs;
    }

    private void setDefaultValue(IDataModel model){
        DynamicObject planObj = model.getDataEntity();
        String mulIgnore = planObj.getString(KEY_MULIGNORE);
        if(StringUtils.isNotEmpty(mulIgnore)){
            // For example, "1,3," splits into ["1","3"] and yields [1,3]. The filter drops empty
            // pieces such as the one in "1,,3". A non-numeric piece throws NumberFormatException.
            List<Integer> ignoreList = Arrays.stream(mulIgnore.split(",")).filter(StringUtils::isNotEmpty).map(Integer::parseInt).collect(Collectors.toList());
            // TdaPlanIgnore maps the numeric codes to the checkbox field keys that are then set to
            // true.
            List<String> ignoreKeys = TdaPlanIgnore.getKeyListByValue(ignoreList);
            if(!ignoreKeys.isEmpty()){
                for(String ignoreKey : ignoreKeys){
                    model.setValue(ignoreKey,true);
                }
            }
        }
        // Resets the dirty flag so that filling in the checkboxes from the stored string does not
        // count as a user edit.
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        for(ChangeData changeData : changeSet){
            if(key.equals(KEY_SUPPORTENTITY)){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
                // Rows are seeded only when the new value is Boolean TRUE and the grid is empty.
                // Re-checking the box after rows exist adds nothing.
                if((changeData.getNewValue() instanceof Boolean) && changeData.getNewValue().equals(Boolean.TRUE) && entryEntity.size() == 0){
                    this.createDefaultEntryRows();
                }
            }
        }
    }

    private void createDefaultEntryRows(){
        IDataModel model = this.getModel();
        List<DynamicObject> defaultEntryRow = createDefaultEntryRow();
        // Creates all rows first, then fills them by index 0..n-1. The indexes line up with the
        // new rows because the caller only calls this on an empty grid.
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY,defaultEntryRow.size());
        for(int i=0;i<defaultEntryRow.size();i++){
            DynamicObject object = defaultEntryRow.get(i);
            if(object != null){
                model.setValue("difftype",object.getString("difftype"),i);
                model.setValue("showname",object.getString("showname"),i);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        // For a new bill, the model comes from the event source and gets the same decoding as a
        // loaded one.
        BillModel model = (BillModel) e.getSource();
        setDefaultValue(model);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IDataModel model = this.getModel();
        try{
            if(source instanceof Save){
                // A null "supportentity" value makes this equals call throw, which is caught below
                // and cancels the save.
                if(model.getValue(KEY_SUPPORTENTITY).equals(Boolean.FALSE)){
                    model.deleteEntryData(KEY_ENTRYENTITY);
                }
                // Runs on every save, so "mulignore" always matches the checkboxes at save time,
                // including unchecked ones.
                this.setHideFieldValue(model);
            }
        }catch (Exception e){
            logger.error("差异分析方案保存校验异常，请联系管理员处理。",e);
            this.getView().showErrorNotification(ResManager.loadKDString("差异分析方案保存异常，请联系管理员处理。", "TdaPlanPlugin_3", "ai-cvp-plugin", new Object[0]));
            args.setCancel(true);
        }
     }

    private void setHideFieldValue(IDataModel model){
        Object footerValue = model.getValue(ITEM_FOOTERITEM);
        Object headerValue = model.getValue(ITEM_HEADERITEM);
        Object contentValue = model.getValue(ITEM_CONTENTSITEM);
        // With footer and contents checked the result is "1,3,", trailing comma included. With
        // none checked, an empty string is stored. The Boolean casts require non-null field
        // values.
        StringBuilder ignoreSb = new StringBuilder();
        if((Boolean) footerValue){
            ignoreSb.append("1,");
        }
        if((Boolean) headerValue){
            ignoreSb.append("2,");
        }
        if((Boolean) contentValue){
            ignoreSb.append("3,");
        }
        model.setValue(KEY_MULIGNORE,ignoreSb.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful "save" closes the dialog. The parent gets a success notice if one
        // exists; a failed save leaves the dialog open.
        if(KEY_SAVE.equals(operateKey)){
            if(args.getOperationResult() != null && args.getOperationResult().isSuccess()){
                IFormView parentView = this.getView().getParentView();
                if(parentView != null){
                    parentView.showSuccessNotification(ResManager.loadKDString("保存成功","TdaPlanPlugin_4", "ai-cvp-plugin", new Object[0]));
                }
                this.getView().close();
            }
        }
    }
}
