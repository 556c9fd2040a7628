/*
 * Reports usage of the per-call license as a one-entry map and leaves it empty when checkRNLicense
 * is false.
 */
package kd.ai.cvp.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按次计量许可的用量
 */
public class LicenseDosageReqUtils {

    /**
     * 按次计量许可（PROCVPRN）的用量 {total: 已调用次数，即接口调用记录数}；未持有该许可时为空
     */
    public static Map<String, Long> queryLicenseRemainCount(IFormView view, Boolean onlyTotal) {
        Map<String, Long> usage = new HashMap<>(1);
        if (LicenseUtils.checkRNLicense()) {
            // Loads only the id of every cvp_api_invoke_info row with no filter, so every stored
            // record counts as one call.
            usage.put("total", (long) BusinessDataServiceHelper.load("cvp_api_invoke_info", "id", null).length);
        }
        return usage;
    }
}
