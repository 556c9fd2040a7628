/*
 * Fills a usage-analysis form with call counts before its data is bound. When the RN license check
 * passes, the counts come from LicenseDosageReqUtils.queryLicenseRemainCount. Otherwise
 * setDesignerUsage counts rows of cvp_api_invoke_info, grouped by status codes, and writes each
 * total into a label on the view. Preset and custom template counts use the same statuses and are
 * split by whether a call's template id belongs to a valid template in cvp_template.
 */
package kd.ai.cvp.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.utils.LicenseDosageReqUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * 调用量分析
 *
**/
public class OcrCallDosagePlugin extends AbstractFormPlugin {

    private Log logger = LogFactory.getLog(OcrCallDosagePlugin.class);
    private static String ENTITY_INVOKE_INFO = "cvp_api_invoke_info";
    private static String ENTITY_TEMPLATE = "cvp_template";
    /**
     * Control keys of the labels that receive the counts; setDesignerUsage looks up each one on
     * the view and sets its text.
     */
    private static String LABEL_PRESETTEMPLATE_NUM = "labelap";
    private static String LABEL_SELFDESIGN_NUM = "labelap2";
    private static String LABEL_FILEDIFFERENCE_NUM = "labelap21";
    private static String LABEL_FILEEXTRACT_NUM = "labelap23";
    private static String LABEL_CLASSIFIER_NUM = "labelap231";
    private static String LABEL_TAMPER_DETECT_NUM = "detectimes";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The two sources exclude each other: with the RN license, the local designer counts are
        // not computed at all.
        boolean hasRNLicense = LicenseUtils.checkRNLicense();
        if (hasRNLicense) {
            LicenseDosageReqUtils.queryLicenseRemainCount(getView(), Boolean.FALSE);
        } else {
            setDesignerUsage(getView());
        }
    }

    /**
     * 设置设计器统计
     */
    private void setDesignerUsage(IFormView view) {
        // A counter stays 0 when its query returns null, and its label then shows 0.
        int tdaCount = 0,
                pretemplateCount = 0,
                selfTemplateCount = 0,
                complexCount = 0,
                classifierCount = 0,
                tieCount = 0,
                tamperDetectCount = 0;
        QFilter presetTempFilter = new QFilter("isvalid", "=", "1");
        // Collects the ids of templates whose isvalid is "1"; these ids decide below whether a
        // call counts as preset or custom. If no template matches, the list stays empty.
        DynamicObject[] fids = BusinessDataServiceHelper.load(ENTITY_TEMPLATE, "id", new QFilter[]{presetTempFilter});
        List<Long> fidList = new ArrayList<>(16);
        if (null != fids && fids.length > 0) {
            fidList = Arrays.stream(fids)
                    .map(fidObj -> {
                        return (Long) fidObj.getPkValue();
                    })
                    .collect(Collectors.toList());
        }
        //文档差异比对总调用量
        QFilter tdaFilter = new QFilter("status", "in", new String[]{"D", "E", "F"});
        // Each total is the length of an id-only array loaded from cvp_api_invoke_info, so every
        // matching row is loaded just to be counted.
        DynamicObject[] tdaObjs = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id", new QFilter[]{tdaFilter});
        if (tdaObjs != null) {
            tdaCount = tdaObjs.length;
            logger.info(String.format("差异分析比对总调用：%s", tdaCount));
        }
        //文档信息提取总调用量
        QFilter tieFilter = new QFilter("status", "in", new String[]{"G", "H", "I"});
        DynamicObject[] tieObjs = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id", new QFilter[]{tieFilter});
        if (tieObjs != null) {
            tieCount = tieObjs.length;
            logger.info(String.format("文档信息提取总调用：%s", tieCount));
        }

        // 预置模板总调用量
        QFilter statusFilter = new QFilter("status", "in", new String[]{"A", "B", "C"});
        // statusFilter is shared by the preset and custom queries. A call with status A, B or C
        // counts as preset when its templateid is in fidList and as custom when it is not. For
        // example, five such calls, two of them on valid templates, give 2 preset and 3 custom.
        QFilter templateIdFilter = new QFilter("templateid", "in", fidList.toArray(new Long[0]));
        DynamicObject[] pretemplateObj = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id", new QFilter[]{statusFilter, templateIdFilter});
        if (null != pretemplateObj) {
            pretemplateCount = pretemplateObj.length;
            logger.info(String.format("预置模板总调用：%s", pretemplateCount));
        }
        //自定义模板总调用量
        QFilter selfTempFilter = new QFilter("templateid", "not in", fidList.toArray(new Long[0]));
        DynamicObject[] selfTempObj = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id", new QFilter[]{statusFilter, selfTempFilter});
        if (null != selfTempObj) {
            selfTemplateCount = selfTempObj.length;
            logger.info(String.format("自定义模板总调用量：%s", selfTemplateCount));
        }
        //复杂文档提取
        QFilter complexStatusFilter = new QFilter("status", "in", new String[]{"M", "N", "O"});
        DynamicObject[] complexExtractObj = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id", new QFilter[]{complexStatusFilter});
        if (null != complexExtractObj) {
            complexCount = complexExtractObj.length;
            logger.info(String.format("复杂文档提取总调用量: %s", complexCount));
        }
        //组合分类识别
        QFilter classifierFilter = new QFilter("status", "in", new String[]{"J", "K", "L"});
        DynamicObject[] classifierObj = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id", new QFilter[]{classifierFilter});
        if (null != classifierObj) {
            classifierCount = classifierObj.length;
            logger.info("组合识别器调用总次数:{}", classifierCount);
        }
        //图片篡改检测
        QFilter tamperDetectFilter = new QFilter("status", "in", new String[]{"P", "Q", "R"});
        DynamicObject[] tamperDetectObj = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id", new QFilter[]{tamperDetectFilter});
        if (null != tamperDetectObj) {
            tamperDetectCount = tamperDetectObj.length;
            logger.info("图片篡改检测调用总次数:{}", tamperDetectCount);
        }
        Label presetNumLabel = view.getControl(LABEL_PRESETTEMPLATE_NUM);
        Label selfDesignLabel = view.getControl(LABEL_SELFDESIGN_NUM);
        Label fileDifferenceLabel = view.getControl(LABEL_FILEDIFFERENCE_NUM);
        Label fileExtractLabel = view.getControl(LABEL_FILEEXTRACT_NUM);
        Label classifierLabel = view.getControl(LABEL_CLASSIFIER_NUM);
        Label tamperDetectLabel = view.getControl(LABEL_TAMPER_DETECT_NUM);
        // The preset label shows the preset-template total plus the complex-extraction total, so 2
        // preset and 4 complex calls display as 6; every other label shows one counter.
        presetNumLabel.setText(String.valueOf(pretemplateCount + complexCount));
        selfDesignLabel.setText(String.valueOf(selfTemplateCount));
        fileDifferenceLabel.setText(String.valueOf(tdaCount));
        fileExtractLabel.setText(String.valueOf(tieCount));
        classifierLabel.setText(String.valueOf(classifierCount));
        tamperDetectLabel.setText(String.valueOf(tamperDetectCount));

    }

}
