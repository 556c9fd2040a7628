/*
 * Fills a remaining-usage card. It hides one card for each license group the tenant lacks, and for
 * the PROCVPRN group it shows total and remaining counts, with a warning when use is near or past
 * the limit. Used counts come from LicenseDosageReqUtils and the total from LicenseServiceHelper.
 * After the display is set, three background data tasks are started. Any exception is logged and
 * reported as an error notification, and the limited-count panel is still shown.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.task.cls.ClsRecUpdateService;
import kd.ai.cvp.utils.LicenseDosageReqUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 剩余用量控件
 */
public class OcrRemainDosagePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(OcrRemainDosagePlugin.class);

    /**
     * Key of the used-count entry in the map from queryLicenseRemainCount; the other fields are
     * control keys on the card.
     */
    private static String KEY_TOTAL_USED = "total";
    private static String KEY_REMAIN = "labelap";
    private static String KEY_TOTAL = "labelap2";
    private static String KEY_UNLIMIT = "flexpanelap4";
    private static String KEY_LIMIT = "flexpanelap3";


    @Override
    public void beforeBindData(EventObject e) {
        logger.info("开始查询剩余使用量卡片。。。");
        super.beforeBindData(e);
        IFormView view = this.getView();
        try {

            // 隐藏未授权许可对应的卡片
            List<String> hideLicControls = new ArrayList<>();
            // Each group checked here maps to a card named by getControlName; cards for held
            // groups keep their default visibility.
            boolean hasPROCVPRN = LicenseUtils.checkBOSGroupLic("PROCVPRN");
            if (!hasPROCVPRN) { // 没有视觉识别服务
                hideLicControls.add(getControlName("PROCVPRN"));
            }

            boolean hasAI_CVP_COM = LicenseUtils.checkBOSGroupLic("AI_CVP_COM");
            if (!hasAI_CVP_COM) {
                hideLicControls.add(getControlName("AI_CVP_COM"));
            }

            boolean hasAI_CVP_DIF = LicenseUtils.checkBOSGroupLic("AI_CVP_DIF");
            if (!hasAI_CVP_DIF) {
                hideLicControls.add(getControlName("AI_CVP_DIF"));
            }

            boolean hasAI_CVP_LIC = LicenseUtils.checkBOSGroupLic("AI_CVP_LIC");
            if (!hasAI_CVP_LIC) {
                hideLicControls.add(getControlName("AI_CVP_LIC"));
            }

            boolean hasAI_CVP_EXT = LicenseUtils.checkBOSGroupLic("AI_CVP_EXT");
            if (!hasAI_CVP_EXT) { // 没有自定义模版
                hideLicControls.add(getControlName("AI_CVP_EXT"));
            }

            boolean hasPRO_CVPD = LicenseUtils.checkBOSGroupLic("PROCVPD");
            if (!hasPRO_CVPD) {
                hideLicControls.add(getControlName("PROCVPD"));
            }

            boolean hasPRO_CVPR = LicenseUtils.checkBOSGroupLic("PROCVPR");
            if (!hasPRO_CVPR) {
                hideLicControls.add(getControlName("PROCVPR"));
            }
            // All missing cards are hidden in one call; when every group is held, the array is
            // empty.
            view.setVisible(Boolean.FALSE, hideLicControls.toArray(new String[0]));


            // 有视觉识别服务照常展示
            if (hasPROCVPRN) {
                //单据加载的时候，获取总量
                int totalNumber = LicenseServiceHelper.getTotalNumber(LicenseUtils.getCVPRNGroupId());
                logger.info("流量许可。。。totalNumber:" + totalNumber);

                // 查询 已使用数量
                Map<String, Long> map = LicenseDosageReqUtils.queryLicenseRemainCount(view, Boolean.TRUE);
                long totalUsed = 0;
                // A null or empty map leaves totalUsed at 0, so the full total shows as remaining.
                if (map != null && map.size() > 0) {
                    logger.info("查询到的数量：" + JSON.toJSONString(map));
                    totalUsed = map.get(KEY_TOTAL_USED);
                }

                // 提示
                this.remind(view, totalNumber, totalUsed);

                // Can go negative when usage exceeds the total; for example, a total of 1000 with
                // 1050 used gives -50.
                long remainTotal = totalNumber - totalUsed;
                //设置数量
                Label remainLabel = view.getControl(KEY_REMAIN);
                remainLabel.setText(String.valueOf(remainTotal));
                Label totalLabel = view.getControl(KEY_TOTAL);
                totalLabel.setText(String.valueOf(totalNumber));
                // 显示次数
                view.setVisible(Boolean.FALSE, KEY_UNLIMIT);
                view.setVisible(Boolean.TRUE, KEY_LIMIT);
            }

            // 触发后台数据处理任务
            RequestContext ctx = RequestContext.get();
            // These run on every data bind, but only when nothing above has thrown.
            TdaFlushDataExcutors.excuteTask(ctx);
            TiePullResultService.syncPullTieResult(ctx);
            ClsRecUpdateService.executeQuery(ctx);
        } catch (Exception ex) {
            String msg = ResManager.loadKDString("查询剩余次数异常，请联系管理员",
                    "OcrRemainDosagePlugin_0",
                    "ai-cvp-plugin",
                    new Object[0]);
            logger.error(msg + ex.getMessage(), ex);
            view.showErrorNotification(msg);
            // The limited panel is shown even on failure, with whatever label text it already had.
            view.setVisible(Boolean.FALSE, KEY_UNLIMIT);
            view.setVisible(Boolean.TRUE, KEY_LIMIT);
        }
    }

    /**
     * Builds the card key from a group number; for example, AI_CVP_COM becomes lic_ai_cvp_com.
     */
    private String getControlName(String licGroupNumber) {
        String controlPrefix = "lic_";
        return controlPrefix + licGroupNumber.toLowerCase();
    }

    private void remind(IFormView view, int totalNumber, long totalUsed) {
        // Warns when use is above 90% but below the total. For example, with a total of 1000 and
        // 950 used, 900 < 950 < 1000 gives the tip. Using 1000 or more gives the error instead,
        // and using 900 or fewer gives no message.
        if (totalNumber > totalUsed && (totalNumber * 0.9) < totalUsed) {
            view.showTipNotification(ResManager.loadKDString
                    ("视觉识别服务当年订阅期内剩余用量不足（<10%），请及时加购流量。",
                            "OcrRemainDosagePlugin_1",
                            "ai-cvp-plugin",
                            new Object[0]));
        } else if (totalNumber <= totalUsed) {
            view.showErrorNotification(ResManager.loadKDString("视觉识别服务用量已用完，请立即加购流量。",
                    "OcrRemainDosagePlugin_2",
                    "ai-cvp-plugin",
                    new Object[0]));
        }
    }
}
