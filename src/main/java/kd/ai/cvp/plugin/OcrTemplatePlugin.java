/*
 * Form plugin of the custom template bill. It fills a new form from an existing template for edit
 * or copy, validates the basic fields, and saves the template together with its binding record.
 * save is the single write path: saveRenfence and saveDistinguishInfo set one field on the model
 * and then call it, so every save also refreshes the binding copy.
 */
package kd.ai.cvp.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.ai.cvp.entity.CvpResultData;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 自定义模板插件：校验与保存模板。模板成对保存，bindingdata 为 0 的记录保存模板图片与标注，
 * bindingdata 为 1 的绑定记录供方案引用，两者以 bindingid 互相关联。
 */
public class OcrTemplatePlugin extends AbstractBillPlugIn {

    /**
     * Fields mirrored onto the binding record on every save, so the binding always shows the
     * template's current number, name, status and markup.
     */
    private static final String[] BINDING_FIELDS = {"number", "name", "description", "status", "temptageinfo", "temptablehead"};

    /**
     * Content copied when the form opens as a copy. Number, keys and bindingid are left out, so
     * save treats the copy as new and gives it a binding of its own.
     */
    private static final String[] COPY_FIELDS = {"name", "description", "templateimg", "referenceimg", "temprenfenceinfo", "temptageinfo", "temptablehead"};

    /**
     * 修改、复制时按列表传入的 billId 带出模板：修改沿用其主键、编码与绑定记录，保存即更新原模板；
     * 复制只取其内容，保存时生成新编码与新的绑定记录。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object billId = parameter.getCustomParam("billId");
        // Without billId the form stays a blank new template.
        if (billId == null) {
            return;
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(billId, "cvp_template");
        DynamicObject template = this.getModel().getDataEntity();
        // Only an explicit Boolean TRUE selects modify. A String "true", or a missing flag, takes
        // the copy branch.
        if (Boolean.TRUE.equals(parameter.getCustomParam("ismodify"))) {
            // Iterates every property of the source's entity type rather than a fixed list, so
            // fields added to the entity later are carried over as well.
            for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                template.set(property.getName(), source.get(property));
            }
        } else {
            for (String field : COPY_FIELDS) {
                template.set(field, source.get(field));
            }
        }
    }

    /**
     * 模板基本信息校验：模板名称、模板图片必填
     */
    public CvpResultData volidTemplateInfo(IDataModel model) {
        // name is a multi-language value. It counts as empty only when no language has an entry,
        // so an entry holding an empty string still passes.
        OrmLocaleValue name = (OrmLocaleValue) model.getValue("name");
        if (name == null || name.size() == 0) {
            // The first argument is "0" on every failure and "100" on success.
            return new CvpResultData("0", ResManager.loadKDString("模板名称不能为空，请输入模板名称。", "OcrTemplatePlugin_0", "ai-cvp-plugin"));
        }
        Object templateImg = model.getValue("templateimg");
        if (templateImg == null || StringUtils.isEmpty(templateImg.toString())) {
            return new CvpResultData("0", ResManager.loadKDString("请先上传模板图片。", "OcrTemplatePlugin_1", "ai-cvp-plugin"));
        }
        return new CvpResultData("100", ResManager.loadKDString("模板基本信息校验通过。", "OcrTemplatePlugin_2", "ai-cvp-plugin"));
    }

    public void save(IFormView view, IDataModel model) {
        DynamicObject template = model.getDataEntity();
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // A template without a number is new. It gets OCRTEMPLATE- followed by the current
        // millisecond clock as its number, plus creator fields, while an existing template keeps
        // its creator.
        if (StringUtils.isEmpty(template.getString("number"))) {
            template.set("number", "OCRTEMPLATE-" + now.getTime());
            template.set("creatorid", userId);
            template.set("createdate", now);
        }
        template.set("modifierid", userId);
        template.set("modifydate", now);
        // The edited record is always the one with bindingdata 0 and isvalid 0.
        template.set("isvalid", "0");
        template.set("bindingdata", "0");
        // 已标注识别区域的模板为可用状态
        template.set("status", StringUtils.isEmpty(template.getString("temptageinfo")) ? "A" : "B");
        // A bindingid of 0 means there is no binding yet, so a new record is made. Otherwise the
        // existing binding is loaded and overwritten.
        DynamicObject binding = template.getLong("bindingid") == 0L
            ? BusinessDataServiceHelper.newDynamicObject("cvp_template")
            : BusinessDataServiceHelper.loadSingle(template.get("bindingid"), "cvp_template");
        for (String field : BINDING_FIELDS) {
            binding.set(field, template.get(field));
        }
        binding.set("isvalid", "0");
        binding.set("bindingdata", "1");
        // Three saves are needed because each record stores the other's key. The binding is saved
        // first to get its key, then the template to get its own, and then the binding again to
        // store the template's key.
        SaveServiceHelper.save(new DynamicObject[]{binding});
        template.set("bindingid", binding.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{template});
        binding.set("bindingid", template.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{binding});
    }

    /**
     * 保存模板参照字段信息（锚点信息+控件信息）
     */
    public void saveRenfence(String args, IDataModel model) {
        model.setValue("temprenfenceinfo", args);
        // The view is passed as null because save does not use it.
        save(null, model);
    }

    /**
     * 保存模板识别标注信息
     */
    public void saveDistinguishInfo(String args, IDataModel model) {
        model.setValue("temptageinfo", args);
        save(null, model);
    }
}
