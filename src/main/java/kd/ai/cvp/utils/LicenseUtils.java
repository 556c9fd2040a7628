/*
 * Checks license groups through LicenseServiceHelper, either by total count or by date range, and
 * tracks per-request reservations in a shared concurrent map. checkLicense records a key after the
 * count check, and ensureCallNumToAlgo must later get the same key and group to settle it.
 * checkLicenseForUI builds on the date check, and getGroupByTemplate picks the group that
 * checkLicense expects.
 */
package kd.ai.cvp.utils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 视觉识别许可校验
 */
public class LicenseUtils {

    /**
     * 视觉识别的许可分组
     */
    private static final String[] CVP_GROUPS = {"AI_CVP_LIC", "AI_CVP_EXT", "AI_CVP_DIF", "AI_CVP_COM", "PROCVPRN"};

    /**
     * 已预占调用次数的请求：请求标识 -> 许可分组
     */
    private static final Map<String, String> RESERVED = new ConcurrentHashMap<>();

    /**
     * 计量计费-接口调用鉴权：持有任一视觉识别许可分组
     */
    public static boolean validApiPermission() {
        return checkHasGroupLicense(CVP_GROUPS);
    }

    /**
     * 持有任一许可分组，且其许可数量大于0
     */
    public static boolean checkHasGroupLicense(String[] groupNumbers) {
        // Groups are tried in array order and the first with a positive total wins; an empty array
        // returns false.
        for (String groupNumber : groupNumbers) {
            Long groupId = LicenseServiceHelper.getGroupIdByNumber(groupNumber);
            // A number unknown to the license service yields a null id and is skipped instead of
            // failing.
            if (groupId != null && LicenseServiceHelper.getTotalNumber(groupId) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 新商业化许可分组
     */
    private static final String[] LIC8_GROUPS = {"AI_CVP_LIC", "AI_CVP_EXT", "AI_CVP_DIF", "AI_CVP_COM"};

    /**
     * 按次计量的视觉识别服务许可分组
     */
    private static final String CVP_RN_GROUP = "PROCVPRN";

    /**
     * 持有按次计量的视觉识别许可（PROCVPRN）
     */
    public static boolean checkRNLicense() {
        return checkHasGroupLicense(new String[]{CVP_RN_GROUP});
    }

    /**
     * 是否持有许可分组
     */
    public static boolean checkBOSGroupLic(String groupNumber) {
        // Only existence of the group id is checked, not its count or dates.
        return LicenseServiceHelper.getGroupIdByNumber(groupNumber) != null;
    }

    /**
     * 持有的新商业化许可分组编码，无则为空
     */
    public static String hasAnyLicGroup8() {
        // Returns the first match in LIC8_GROUPS order, so holding several groups yields
        // AI_CVP_LIC before AI_CVP_EXT; the empty string means none.
        for (String groupNumber : LIC8_GROUPS) {
            if (checkBOSGroupLic(groupNumber)) {
                return groupNumber;
            }
        }
        return "";
    }

    /**
     * 持有的新商业化许可分组的id
     */
    public static long hasLicIdByGroup8(String groupNumber) {
        return LicenseServiceHelper.getGroupIdByNumber(groupNumber);
    }

    /**
     * 按次计量的视觉识别许可分组的id
     */
    public static long getCVPRNGroupId() {
        return LicenseServiceHelper.getGroupIdByNumber(CVP_RN_GROUP);
    }

    /**
     * 持有任一许可分组，且当前日期在其有效期内
     */
    public static boolean checkHasGroupLicenseD(String[] groupNumbers) {
        // One timestamp is taken before the loop so every group is judged against the same
        // instant.
        Date now = new Date();
        for (String groupNumber : groupNumbers) {
            Long groupId = LicenseServiceHelper.getGroupIdByNumber(groupNumber);
            if (groupId != null) {
                Map<String, Date> range = LicenseServiceHelper.getGroupTimeRange(groupId);
                Date begin = range.get("beginDate");
                Date expire = range.get("expireDate");
                // Both ends are inclusive: a group whose expireDate equals now still passes, and a
                // range missing either date never passes.
                if (begin != null && expire != null && !now.before(begin) && !now.after(expire)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 界面许可校验：未持有任一许可分组时提示，确认后由插件按回调 license_callback 关闭界面
     */
    public static boolean checkLicenseForUI(IFormView view, AbstractFormPlugin plugin, String[] groupNumbers) {
        // Uses the date-range check, not the count check, so a group inside its dates passes even
        // with a zero total.
        if (checkHasGroupLicenseD(groupNumbers)) {
            return true;
        }
        // Returns false right after queuing the confirm box, so the caller must stop its own flow
        // on false.
        view.showConfirm(ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-plugin"),
            MessageBoxOptions.OK, new ConfirmCallBackListener("license_callback", plugin));
        return false;
    }

    /**
     * 校验许可分组的调用次数，并以 key 预占 count 次调用
     */
    public static boolean checkLicense(int count, String groupNumber, String type, String key) {
        Long groupId = LicenseServiceHelper.getGroupIdByNumber(groupNumber);
        // A reservation is made only when the total is at least count: with count 3 and a total of
        // 2 nothing is recorded. The total is not reduced here.
        if (groupId == null || LicenseServiceHelper.getTotalNumber(groupId) < count) {
            return false;
        }
        // A repeated key overwrites the earlier group, so only the last reservation for a key is
        // kept.
        RESERVED.put(key, groupNumber);
        return true;
    }

    /**
     * 结算 key 预占的调用：识别成功且确有预占时记为一次调用，否则释放
     */
    public static boolean ensureCallNumToAlgo(boolean success, String groupNumber, String key, SourceTypeEnum sourceType) {
        // remove runs first, so the reservation is dropped even when success is false; a missing
        // key or a different group gives false.
        return groupNumber.equals(RESERVED.remove(key)) && success;
    }

    /**
     * 模板的许可分组：预置模板 AI_CVP_LIC，自设计模板 AI_CVP_EXT
     */
    public static String getGroupByTemplate(String templateNumber) {
        // A template number known to AlgoApiEnum maps to AI_CVP_LIC; any other maps to AI_CVP_EXT.
        return StringUtils.isNotEmpty(AlgoApiEnum.getValue(templateNumber)) ? "AI_CVP_LIC" : "AI_CVP_EXT";
    }

    /**
     * 是否海外版本
     */
    public static boolean isOverSeaProduct() {
        String productVersion = LicenseServiceHelper.getProductVersion();
        // The match ignores case and returns false when the product version is null.
        return productVersion != null && productVersion.toLowerCase().contains("oversea");
    }
}
