/*
 * Runs a web API call behind a license check and turns its exceptions into failure results. A
 * caller passes an operation name, a supplier and optional parameters. The wrapper checks
 * permission for that name, logs the name, parameters and request trace id, then calls the
 * supplier and returns its result. Business exceptions keep their own error code where they have
 * one. Other exceptions map to code 40000.
 */
package kd.ai.cvp.webapi;

import com.alibaba.fastjson.JSON;

import java.util.function.Supplier;

import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.openapi.common.result.CustomApiResult;

public class AbstractCvpDiffWebApiPlugin {

    /**
     * 调用接口，并对业务异常统一拦截
     *
     * @param logger logger
     * @param opt    接口名
     * @param sup    接口调用
     * @return CustomApiResult
     */
    protected <T> CustomApiResult<T> executeWithPermissionAndException(Log logger, String opt, Supplier<CustomApiResult<T>> sup, Object... params) {
        // Without permission it returns code 40012 before logging the parameters or calling the
        // supplier.
        boolean hasRight = hasRight(opt);
        if (!hasRight) {
            logger.error("用户没有权限，请检查权限配置。");
            int errorCode = 40012;
            String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "TdaPlanWebApiPlugin_1", "ai-cvp-plugin", new Object[0]);
            return CvpCustomApi.fail(String.valueOf(errorCode), errorMsg);
        }
        String traceId = RequestContext.get().getTraceId();
        // An empty varargs array is logged as the text "null" instead of "[]".
        String paramStr = params.length > 0 ? JSON.toJSONString(params) : "null";
        logger.info("视觉识别-{}接口开始，入参：{},traceId:{}", opt, paramStr, traceId);
        try {
            return sup.get();
        } catch (KDBizException kde) {
            logger.error("业务异常", kde);
            ErrorCode errorCodeObj = kde.getErrorCode();
            String message = "";
            String errorCode = "";
            // An ErrorCode supplies both code and message; without one, the exception message is
            // paired with the generic code 40000.
            if (errorCodeObj != null) {
                message = errorCodeObj.getMessage();
                errorCode = errorCodeObj.getCode();
            } else {
                message = kde.getMessage();
                errorCode = String.valueOf(40000);
            }
            return CustomApiResult.fail(errorCode, message);
        } catch (Exception e) {
            logger.error("{}发生异常", opt, e);
            String message = e.getMessage();
            // A null or empty message is replaced by the localized system-error text, so callers
            // always get a message.
            return CustomApiResult.<T>fail("40000", StringUtils.isEmpty(message) ? ResManager.loadKDString("系统异常，请联系管理员处理。", "TdaPlanWebApiPlugin_2", "ai-cvp-plugin", new Object[0]) : message);
        }
    }

    /**
     * 参数错误，返回错误信息
     *
     * @return CustomApiResult
     */
    protected CustomApiResult<String> paramError(String message) {
        // Code 40002 separates parameter errors from the 40000 and 40012 codes used above.
        return CustomApiResult.fail(String.valueOf(40002), message);
    }

    /**
     * 校验接口操作权限
     *
     * @param opt 接口名
     * @return boolean
     */
    private boolean hasRight(String opt) {
        boolean hasRight = LicenseUtils.validApiPermission();
        // The operation-specific checks run only after validApiPermission passes.
        if (hasRight) {
            // Only these two operations also accept checkRNLicense; every other name needs
            // checkHasGroupLicenseD.
            if ("queryTdaCompareTaskResult".equals(opt) || "createTdaTask".equals(opt)) {
                hasRight = LicenseUtils.checkHasGroupLicense(new String[]{"AI_CVP_DIF"}) || LicenseUtils.checkRNLicense();
            } else {
                hasRight = LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_DIF"});
            }
        }
        return hasRight;
    }
}
