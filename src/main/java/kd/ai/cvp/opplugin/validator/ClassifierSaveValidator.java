/*
 * Checks classifier records at save time and picks the checks from each record's classifier
 * method. Method "3" needs at least one template-info row; each row needs a document type name and
 * a classification description, and no type name may repeat. Methods "1" and "2" need at least two
 * template-info rows, and any other method adds no message. Each problem becomes a message on the
 * record being checked and checking goes on, so one record can collect several messages.
 */
package kd.ai.cvp.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.ai.cvp.opplugin.ClassifierSaveOp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;

public class ClassifierSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        //实体
        RowDataModel rowDataModel = new RowDataModel(this.entityKey, this.getValidateContext().getSubEntityType());
        //数据
        for (ExtendedDataEntity e : this.getDataEntities()) {
            //行数据设置
            rowDataModel.setRowContext(e.getDataEntity());
            String classifierMethod = (String) rowDataModel.getValue(ClassifierSaveOp.FIELD_CLASSIFIERMETHOD);
            switch (classifierMethod) {
                case "3":
                    validMustInput(e, rowDataModel);
                    break;
                case "1":
                case "2":
                    validMustInput4KeyWordCls(e, rowDataModel);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 关键字分类识别校验必填
     */
    private void validMustInput4KeyWordCls(ExtendedDataEntity e, RowDataModel rowDataModel) {
        DynamicObject currentRow = (DynamicObject) rowDataModel.getActiveRow();
        DynamicObjectCollection colObj = currentRow.getDynamicObjectCollection(ClassifierSaveOp.FIELD_TEMPLATEINFOS);
        // Example: one template row gives size 1, which is below 2, so the message is added; two
        // rows pass.
        if (null == colObj || colObj.isEmpty() || colObj.size() < 2) {
            this.addErrorMessage(e, ResManager.loadKDString("关键字分类识别时，模板信息必须填写并且至少填写两行。", "ClassifierSaveValidator_0", "ai-cvp-plugin", new Object[0]));
        }

    }

    /**
     * 校验模板信息必填，且文件类别不重复
     */
    private void validMustInput(ExtendedDataEntity e, RowDataModel rowDataModel) {
        //校验模板信息必填
        DynamicObject currentRow = (DynamicObject) rowDataModel.getActiveRow();
        DynamicObjectCollection colObj = currentRow.getDynamicObjectCollection(ClassifierSaveOp.FIELD_TEMPLATEINFOS);
        if (null == colObj || colObj.isEmpty()) {
            this.addErrorMessage(e, ResManager.loadKDString("模板信息必须填写，请填写后重试。", "ClassifierSaveValidator_1", "ai-cvp-plugin", new Object[0]));
        } else {
            // The set is made fresh for each record, so the same name in two different records is
            // not flagged.
            Set<String> docTypeNameSets = new HashSet<>(16);
            for (DynamicObject obj : colObj) {
                String docTypeName = obj.getString(ClassifierSaveOp.FIELD_DOCTYPENAME);
                String clsDesc = obj.getString(ClassifierSaveOp.FIELD_CLSDESC);
                // Row numbers in the messages come from this seq field, not from the loop
                // position.
                int seq = obj.getInt(ClassifierSaveOp.FIELD_SEQ);
                if (StringUtils.isEmpty(docTypeName)) {
                    this.addErrorMessage(e, String.format(ResManager.loadKDString("第%d行单据体中模板分类类别不允许为空。", "ClassifierSaveValidator_2", "ai-cvp-plugin", new Object[0]), seq));
                }
                if (StringUtils.isEmpty(clsDesc)) {
                    this.addErrorMessage(e, String.format(ResManager.loadKDString("第%d行单据体中分类依据描述不允许为空。", "ClassifierSaveValidator_3", "ai-cvp-plugin", new Object[0]), seq));
                }
                // Set.add returns false when the name is already present. Rows named A, B, A
                // therefore give one duplicate message for A, raised on the third row. Empty names
                // are added too, so two rows with the same empty name also get a duplicate message
                // beside their blank-name messages.
                boolean addResult = docTypeNameSets.add(docTypeName);
                if (!addResult) {
                    this.addErrorMessage(e, String.format(ResManager.loadKDString("“文件类别”【%s】有重复，文档分类模板信息不允许重复，请修改后再保存。", "ClassifierSaveValidator_4", "ai-cvp-plugin", new Object[0]), docTypeName));
                }
            }
        }
    }

}
