/*
 * Keeps each business object to at most one cvp_tda_plan record when a plan is saved. A record
 * with no business object gets a message. Otherwise the plan already stored under that object's
 * number is loaded, and unless it is the plan being saved, a message is added saying that
 * modifying or creating failed.
 */
package kd.ai.cvp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TdaPlanSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(TdaPlanSaveValidator.class);

    @Override
    public void validate() {
        //实体
        RowDataModel rowDataModel = new RowDataModel(this.entityKey, this.getValidateContext().getSubEntityType());
        //数据
        for (ExtendedDataEntity e : this.getDataEntities()) {
            //行数据设置
            rowDataModel.setRowContext(e.getDataEntity());
            // A null or 0 id picks the creation-failed message below; any other id picks the
            // modification-failed one.
            Long id = (Long) rowDataModel.getValue("id");
            DynamicObject businessObject = (DynamicObject) rowDataModel.getValue("businessobject");
            if (businessObject == null) {
                this.addErrorMessage(e, ResManager.loadKDString("使用的业务对象为空，请填入后重试。", "TdaPlanSaveValidator_0", "ai-cvp-plugin", new Object[0]));
            } else {
                String name = businessObject.getString("name");
                QFilter qFilter = new QFilter("businessobject", "=", businessObject.getString("number"));
                DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
                if (planObj != null) {
                    Object pkValue = planObj.getPkValue();
                    // Example: creating with id 0 while a plan exists gives the creation-failed
                    // message. Saving plan 5 when the stored plan for that object is 7 gives the
                    // modification-failed message. Saving plan 5 when the stored plan is 5 passes.
                    if (!(id != null && id != 0 && pkValue.equals(id))) {
                        logger.error("新增差异分析方案失败，同一个业务对象只能存在一条数据。");
                        if (id != null && id != 0) {
                            this.addErrorMessage(e, String.format(ResManager.loadKDString("该业务对象【%s】已存在差异分析方案，修改失败。", "TdaPlanSaveValidator_3", "ai-cvp-plugin", new Object[0]), name));
                        } else {
                            this.addErrorMessage(e, String.format(ResManager.loadKDString("该业务对象【%s】已存在差异分析方案，新增失败。", "TdaPlanSaveValidator_1", "ai-cvp-plugin", new Object[0]), name));
                        }
                    }
                }
            }
        }
    }
}
