/*
 * Runs image recognition for an open-platform AI command whose parameters carry a business object,
 * a template number, base64 image data and optional business parameters. doAICommand passes the
 * command's parameter map and the event's result to getApiResult, which fills that same result
 * object in place. getApiResult checks the API licence first and stops with code 40012 if it
 * fails. Otherwise it calls OcrServiceImpl.ocrImage, parses the returned JSON into AlgoResultData,
 * and copies its error code, description and data into the result. Any exception raised along the
 * way is turned into code 40002 by doAICommand.
 */
package kd.ai.cvp.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * OCR图像识别 - 开放平台API调用插件，使用参数为图片base64数据。
 */
public class OcrServiceWebApiPlugin implements IBillWebApiPlugin
{
	private static final Log log = LogFactory.getLog(OcrServiceWebApiPlugin.class);

	/**
	 * API参数 - 业务对象
	 */
	private static final String KEY_BUSINESS = "businessObject";

	/**
	 * API参数 - 模板编号
	 */
	private static final String KEY_NUMBER = "templateNumber";

	/**
	 * API参数 - 图片base64数据
	 */
	private static final String KEY_BASE64 = "imageData";

	/**
	 * API参数 - 业务参数
	 */
	private static final String KEY_BIZPARAM = "bizParam";

	/**
	 * API参数 - 文件类型
	 */
	private static final String KEY_FILETYPE = "fileType";


	/**
	 * Nothing is returned from this method; the caller sees only the changes made to the ApiResult
	 * held by the event.
	 */
	@Override
	public void doAICommand(AICommandEvent e) {
		ApiResult result = e.getResult();
		try {
			Map<String, Object> parameter = e.getCommand().getParameter();
			getApiResult(result, parameter);
		} catch (Exception ex) {
			String traceId = RequestContext.get().getTraceId();
			// No separator is inserted, so the trace id text follows the exception message
			// directly.
			result.setMessage(ex.getMessage() + "traceId: " + traceId);
			result.setErrorCode(String.valueOf(40002));
			result.setSuccess(false);
			log.error(traceId + " - OCR,智能识别异常,操作异常: " + ex.getMessage(), ex);
		}
	}

	/**
	 * 执行并获取API调用结果
	 * @param result result
	 * @param parameter 参数
	 */
	public void getApiResult(ApiResult result, Map<String, Object> parameter) {
		// String.valueOf turns a missing key into the text "null" rather than a null reference,
		// and that text is what gets passed on to recognition.
		String businessObject = String.valueOf(parameter.get(KEY_BUSINESS));
		String templateNumber = String.valueOf(parameter.get(KEY_NUMBER));
		String imageData = String.valueOf(parameter.get(KEY_BASE64));
		Object bizParamObj = parameter.get(KEY_BIZPARAM);
		String traceId = RequestContext.get().getTraceId();
		// Only the first 200 characters of the image data are logged, so large base64 payloads do
		// not fill the log.
		log.info("{}  traceId-视觉识别开放平台API调用-start params: businessObject:{} - templateNumber:{} - bizParam:{} - imageData:{}",
				traceId, businessObject, templateNumber, bizParamObj != null ? JSON.toJSONString(bizParamObj) : null,
				StringUtils.isEmpty(imageData) ? imageData : (imageData.length() > 200 ? imageData.substring(0, 200) : imageData));

		//计量计费-接口调用鉴权
        boolean hasRight = LicenseUtils.validApiPermission();
        // When the licence check fails, the result is filled here and the method returns before
        // any recognition runs; data is cleared explicitly.
        if (!hasRight) {
            log.error("用户没有权限，请检查权限配置。");
            result.setSuccess(false);
            result.setErrorCode("40012");
            result.setMessage(ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "OcrServiceWebApiPlugin_0", "ai-cvp-plugin"));
            result.setData(null);
            return;
        }
		
		//视觉识别
		OcrServiceImpl ocrService = new OcrServiceImpl();
		@SuppressWarnings("unchecked")
		Map<String, String> bizParam = null;
		// Business parameters are serialised to text and parsed back into a string map. When the
		// key is absent, null is passed to ocrImage.
		if (bizParamObj != null) {
			bizParam = (Map<String, String>) JSON.parseObject(bizParamObj.toString(), Map.class);
		}
		String resultStr = ocrService.ocrImage(businessObject, templateNumber, imageData, "C", bizParam);
		//结果转换
		AlgoResultData resultData = JSONObject.parseObject(resultStr, AlgoResultData.class);
		// Success is true only when the recognition error code is 0. Any other code is passed
		// through to the caller as a string, together with its description.
		result.setSuccess(resultData.getErrorCode() == 0);
		result.setErrorCode(String.valueOf(resultData.getErrorCode()));
		result.setMessage(resultData.getDescription());
		result.setData(resultData.getData());
		log.info(traceId + " traceId-视觉识别开放平台API调用 - 识别结果: " + resultStr);
	}
}
