/*
 * Answers an open-platform API request with the templates that the calling tenant may use, but
 * only after the API licence check passes. Matching cvp_template rows are read and each one is
 * copied into a TemplateInfoVO. Success returns the list with error code "0". A failed licence
 * check returns a fresh failure result with code 40012. Any exception is caught and reported as
 * code 40002 with the trace id appended, so the caller always gets an ApiResult and never an
 * exception.
 */
package kd.ai.cvp.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.webApi.TemplateInfoVO;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OcrQueryTemplateWebApiPlugin implements IBillWebApiPlugin {
	private static final Log log = LogFactory.getLog(OcrQueryTemplateWebApiPlugin.class);
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		String traceId = RequestContext.get().getTraceId();
		ApiResult result = new ApiResult();
		log.info(traceId + " traceId-视觉识别开放平台API调用-查询当前租户下可用的模板 - start");
		try {
			//计量计费-接口调用鉴权
			boolean hasRight = LicenseUtils.validApiPermission();
			// This path returns a new ApiResult from ApiResult.fail and leaves the prepared result
			// unused.
			if (!hasRight) {
				log.error("用户没有权限，请检查权限配置。");
				int errorCode = 40012;
				String errorMsg = ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrQueryTemplateWebApiPlugin_0", "ai-cvp-plugin");
				return ApiResult.fail(errorMsg, String.valueOf(errorCode));
			}

			String selectFields = "id,number,name,description";
			String[] isvalid = {"1", "2"};
			// A template qualifies when its status is "B" and either its isvalid value is "1" or
			// "2", or its bindingdata is "0". The status test is repeated in both branches so that
			// it applies to both sides of the OR.
			QFilter filter1 = new QFilter("status", "=", "B").and("isvalid", "in", isvalid);
			QFilter filter2 = new QFilter("status", "=", "B").and("bindingdata", "=", "0");
			QFilter filter = filter1.or(filter2);
			QFilter[] filters = new QFilter[]{filter};
			// The query reads only the four columns that are copied into each TemplateInfoVO
			// below.
			DynamicObjectCollection objs = QueryServiceHelper.query("cvp_template", selectFields, filters);
			// The list is sized to the row count because every row produces exactly one entry. An
			// empty query result yields an empty list that is still reported as a success.
			List<TemplateInfoVO> templates = new ArrayList<>(objs.size());
			objs.stream().forEach(obj -> {
				TemplateInfoVO vo = new TemplateInfoVO();
				vo.setId(obj.getLong("id"));
				vo.setNumber(obj.getString("number"));
				vo.setName(obj.getString("name"));
				vo.setDescription(obj.getString("description"));
				templates.add(vo);
			});
			result.setSuccess(true);
			// On success the error code is the string "0", not a number.
			result.setErrorCode("0");
			result.setMessage(ResManager.loadKDString("请求成功", "OcrQueryTemplateWebApiPlugin_1", "ai-cvp-plugin"));
			result.setData(templates);

			log.info(traceId + " traceId-视觉识别开放平台API调用-queryCurrenOcrTemplateInfo 查询当前租户下可用的模板  end- 结果: " + templates);
		} catch (Exception ex) {
			// The exception message goes back to the caller with the trace id, so the failure can
			// be matched to the server log written two lines below.
			result.setMessage(ex.getMessage() + " - traceId: " + traceId);
			result.setErrorCode(String.valueOf(40002));
			result.setSuccess(false);
			log.error(traceId + " traceId-视觉识别开放平台自定义API调用,查询当前租户下可用的模板,操作异常: " + ex.getMessage(), ex);
		}
		return result;
	}
}
