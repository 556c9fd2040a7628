package kd.ai.cvp.mservice;

import java.util.Base64;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 视觉识别微服务
 */
public class OcrServiceImpl {

    private static final int TEMPLATE_NOT_EXIST = 40004;

    /**
     * 按模板识别 base64 图片，记录接口调用（cvp_api_invoke_info），返回 AlgoResultData 的 JSON
     *
     * @param invokeType 调用来源，记入调用记录的 status
     */
    public String ocrImage(String businessObject, String templateNumber, String imageBase64, String invokeType, Map<String, String> bizParam) {
        AlgoResultData result = new AlgoResultData();
        result.setRequestId(RequestContext.get().getTraceId());
        DynamicObject template = BusinessDataServiceHelper.loadSingle("cvp_template", new QFilter[]{new QFilter("number", "=", templateNumber)});
        if (template == null) {
            result.setErrorCode(TEMPLATE_NOT_EXIST);
            result.setDescription(String.format(ResManager.loadKDString("模板【%s】不存在，请核实后再试。", "OcrServiceImpl_0", "ai-cvp-plugin"), templateNumber));
            return JSON.toJSONString(result);
        }
        long start = System.currentTimeMillis();
        String imagePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, templateNumber, Base64.getDecoder().decode(imageBase64));
        AlgoResultDataVO info;
        try {
            String api = AlgoApiEnum.getValue(templateNumber);
            info = StringUtils.isNotEmpty(api)
                ? OcrDistinguisUtils.distinguishPersetImage(businessObject, templateNumber, imagePath, bizParam, api, AlgoMapClassEnum.getValue(templateNumber))
                : OcrDistinguisUtils.distinguishOcrImage(businessObject, templateNumber, imagePath);
        } finally {
            CommonUtil.clearUploadFile(imagePath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
        }
        result.setErrorCode(info.getRepCode());
        result.setDescription(info.getRepMessage());
        result.setData(info.getData());
        saveInvokeInfo(template, businessObject, info.getRepCode(), invokeType, System.currentTimeMillis() - start);
        return JSON.toJSONString(result);
    }

    /**
     * 接口调用记录
     */
    private void saveInvokeInfo(DynamicObject template, String businessObject, int errorCode, String invokeType, long callTime) {
        RequestContext rc = RequestContext.get();
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", errorCode);
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template.getPkValue());
        apiInfo.set("templatename", template.getString("name"));
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue());
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", invokeType);
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }
}
