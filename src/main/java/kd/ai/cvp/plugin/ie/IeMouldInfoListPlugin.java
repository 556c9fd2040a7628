/*
 * List plugin for information-extraction plans that checks the AI_CVP_EXT license and starts test
 * extraction. The license result is fetched once per plugin instance and cached. Without a
 * license, packageData cancels data packaging, and closing a message box whose callback id is
 * license_callback closes the view. The testinfoextract operation loads the focused plan, requires
 * at least one extraction mode to be ticked, and then opens the test form built by
 * CommonUtil.getTestShowParameter.
 */
package kd.ai.cvp.plugin.ie;

import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IeMouldInfoListPlugin extends AbstractListPlugin {

    private static Log LOGGER = LogFactory.getLog(IeMouldInfoListPlugin.class);
    /**
     * Null until the first license check; after that it holds the check's result for the rest of
     * this plugin instance.
     */
    private Boolean hasLicense;

    private boolean hasLicense() {
        if (hasLicense == null) {
            hasLicense = LicenseUtils.checkLicenseForUI(this.getView(), this, new String[] {"AI_CVP_EXT"});
        }
        return hasLicense;
    }

    /**
     * Cancels packaging when the license check fails; only the first call runs the check itself.
     */
    public void packageData(PackageDataEvent e) {
        if (!hasLicense()) {
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getCallBackId().equals("license_callback"))
            this.getView().close();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        try {
            if (source instanceof Donothing) {
                Donothing donothing = (Donothing)source;
                // 获取到当前的行
                ListSelectedRow listFocusRow = donothing.getListFocusRow();
                // 获取到数据的主键
                long primaryKeyValue = (long)listFocusRow.getPrimaryKeyValue();
                switch (donothing.getOperateKey()) {
                    // 测试提取
                    case "testinfoextract":
                        // Called for its check: when neither commonextract nor usellmextract is
                        // ticked it throws, the catch block shows the message, and the test form
                        // is not opened.
                        this.getExtractType(BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cvp_ie_mouldplan"));
                        // 参数拼接
                        FormShowParameter showParameter = CommonUtil.getTestShowParameter(primaryKeyValue);
                        this.getView().showForm(showParameter);
                        break;
                    default:
                }
            }
        } catch (Exception e) {
            // Any failure ends here, including a missing focus row, a failed plan load or the
            // no-mode exception. The message is shown in an error dialog and the stack trace is
            // logged.
            this.getView().showErrMessage(e.getMessage(),
                ResManager.loadKDString("文档信息提取方案列表异常:", "IeMouldInfoListPlugin_0", "ai-cvp-plugin"));
            LOGGER.error(" 文档信息提取方案列表弹出 - 测试功能，异常", e);
        }
    }

    /**
     * 获取提取的方案类型
     */
    private IeExtractTypeEnum getExtractType(DynamicObject mouldObj) {
        // Worked cases: commonextract true with usellmextract false yields COMMON_EXTRACT, both
        // true yields COMMON_AND_LLM_EXTRACT, and both false throws a business exception.
        IeExtractTypeEnum extractType;
        // 是否勾选普通提取
        boolean commonExtractFlag = mouldObj.getBoolean("commonextract");
        // 是否勾选LLM提取
        boolean llmExtractFlag = mouldObj.getBoolean("usellmextract");
        // 如果都勾选 就代表是普通和LLM方案
        if (commonExtractFlag && llmExtractFlag) {
            extractType = IeExtractTypeEnum.COMMON_AND_LLM_EXTRACT;
            // 仅勾选了LLM
        } else if (llmExtractFlag) {
            extractType = IeExtractTypeEnum.LLM_EXTRACT;
            // 仅勾选了普通提取
        } else if (commonExtractFlag) {
            extractType = IeExtractTypeEnum.COMMON_EXTRACT;
        } else {
            throw new KDBizException(ResManager.loadKDString("未勾选提取字段配置，不进行测试提取。", "IeMouldInfoListPlugin_1", "ai-cvp-plugin"));
        }
        return extractType;
    }

}
