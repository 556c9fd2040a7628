/*
 * Shows the tenant's subscription period in the subscriptiondate label. queryCurrentLicenseDate
 * picks one license group id by priority, and setLicDateInfo turns that group's time range into
 * label text.
 */
package kd.ai.cvp.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.ai.cvp.utils.DateUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 当前的订购日期
 */
public class OcrCurrentOrderDatePlugin extends AbstractFormPlugin {
    private static String KEY_DATE = "subscriptiondate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        queryCurrentLicenseDate();
    }

    /**
     * 当前租户的订购日期
     */
    private void queryCurrentLicenseDate() {
        // Order matters. A non-empty group-8 number wins. Failing that, product version "1.0" or
        // the PROCVPD group selects group 126. Only then is PROCVPRN checked, and if none of these
        // applies the label is not set.
        Boolean cvpd_License = LicenseUtils.checkBOSGroupLic("PROCVPD");
        String productVersion = LicenseServiceHelper.getProductVersion();
        // The comparison ignores case, and a null version gives false.
        boolean firstVersion = "1.0".equalsIgnoreCase(productVersion);
        String newLicGroupNumber = LicenseUtils.hasAnyLicGroup8();
        //新商业化license8组
        if (StringUtils.isNotEmpty(newLicGroupNumber)) {
            setLicDateInfo(LicenseUtils.hasLicIdByGroup8(newLicGroupNumber));
            return;
        } else {
            if (firstVersion || cvpd_License) {
                setLicDateInfo(126L);
                return;
            }
        }
        Boolean cvprn_License = LicenseUtils.checkBOSGroupLic("PROCVPRN");
        if (cvprn_License) {
            setLicDateInfo(LicenseUtils.getCVPRNGroupId());
        }
    }

    /**
     * 设置订购日期范围，无范围时显示当前日期
     */
    private void setLicDateInfo(long groupId) {
        Date beginDate = null;
        Date expireDate = null;
        Date currentDate = new Date();
        Label dateLabel = getView().getControl(KEY_DATE);
        // 许可分组的起止时间
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(groupId);
        if (groupTimeRange != null && groupTimeRange.size() > 0) {
            beginDate = groupTimeRange.get("beginDate");
            expireDate = groupTimeRange.get("expireDate");
        }
        // Both dates must be present. A null or empty map, or a missing date, falls back to
        // today's date; otherwise the label reads begin~expire.
        if (beginDate != null && expireDate != null) {
            String beginDateStr = DateUtils.dateToStringByYYYY_MM_DD(beginDate);
            String expireDateStr = DateUtils.dateToStringByYYYY_MM_DD(expireDate);
            dateLabel.setText(beginDateStr.concat("~").concat(expireDateStr));
        } else {
            dateLabel.setText(DateUtils.dateToStringByYYYY_MM_DD(currentDate));
        }
    }

}
