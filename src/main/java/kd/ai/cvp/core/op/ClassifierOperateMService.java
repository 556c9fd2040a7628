/*
 * Classifies one file against a combined recognizer and, when the chosen row links a template,
 * recognizes the file with that template. operate reads the file bytes and sends them, with
 * categories built from the classifier's template rows, to the classify endpoint, then passes the
 * returned category index to recognise. recognise picks the row at that index and resolves its
 * template. It then saves the bytes as an attachment, calls the preset or OCR recognizer, and
 * always removes the attachment afterwards. Failures come back as a ClsMServiceSingleData carrying
 * an error code and message, not as an exception.
 */
package kd.ai.cvp.core.op;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组合识别器分类识别：按模板行的类别对文件分类，再用该行关联的模板识别
 */
public class ClassifierOperateMService {

    /**
     * Shared instance holding no state; ClassifierTaskService also uses it to build categories.
     */
    public static final ClassifierOperateMService instance = new ClassifierOperateMService();

    private static final String CLASSIFY_API = "/classifier/classify";

    /**
     * 单文件分类识别
     */
    public ClsMServiceSingleData operate(ClsTargetFile file, long classifierId) {
        DynamicObject classifier = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
        try (InputStream in = CvpFileServiceUtils.getFileIn(file.getStorageType(), file.getFilePath())) {
            // The bytes are kept so that recognise can store them again without rereading the
            // file.
            byte[] bytes = StreamHandleUtils.copyStream(in);
            Map<String, Object> body = new HashMap<>(2);
            body.put("file", Base64.getEncoder().encodeToString(bytes));
            body.put("categories", categories(classifier));
            // The server answers with an index into the category list that was sent, not a name;
            // getIntValue yields 0 when the field is missing.
            JSONObject data = OcrDistinguisUtils.callAlgoServer(CLASSIFY_API, body);
            return recognise(classifier, data.getIntValue("category"), file.getFileId(), bytes);
        } catch (KDBizException e) {
            return failed(file.getFileId(), "40000", e.getMessage());
        } catch (Exception e) {
            return failed(file.getFileId(), "40000", ResManager.loadKDString("文件读取失败，请核实后再试。", "ClassifierOperateMService_0", "ai-cvp-plugin"));
        }
    }

    /**
     * 分类依据：每个模板行一个类别，名称为文件类别或模板名称，附关键字及分类依据描述
     */
    public List<Map<String, Object>> categories(DynamicObject classifier) {
        // One entry per template row, in row order, so each list index equals the row index that
        // recognise reads.
        List<Map<String, Object>> categories = new ArrayList<>();
        for (DynamicObject row : classifier.getDynamicObjectCollection("template_infos")) {
            DynamicObject template = row.getDynamicObject("included_template");
            Map<String, Object> category = new HashMap<>(4);
            // The name falls back from the row's doctypename to the template's name, and to an
            // empty string when the row has neither.
            category.put("name", StringUtils.isNotEmpty(row.getString("doctypename")) ? row.getString("doctypename")
                : template != null ? template.getString("name") : "");
            String keywords = row.getString("keyoword");
            // Splits on ASCII or full-width commas, so "a,b，c" gives [a, b, c]. Spaces are not
            // trimmed, so "a, b" gives "a" and " b"; an empty value gives an empty list.
            category.put("keywords", StringUtils.isEmpty(keywords) ? new ArrayList<>() : Arrays.asList(keywords.split("[,，]")));
            category.put("description", row.getString("clsdesc"));
            categories.add(category);
        }
        return categories;
    }

    /**
     * 按分类到的模板行识别文件；信息提取方案只分类不识别
     */
    public ClsMServiceSingleData recognise(DynamicObject classifier, int category, String fileId, byte[] bytes) {
        DynamicObjectCollection rows = classifier.getDynamicObjectCollection("template_infos");
        // Rejects any index outside the row list with code 40003, including a negative value from
        // the server.
        if (category < 0 || category >= rows.size()) {
            return failed(fileId, "40003", ResManager.loadKDString("未能识别文件的类别。", "ClassifierOperateMService_1", "ai-cvp-plugin"));
        }
        DynamicObject row = rows.get(category);
        DynamicObject template = row.getDynamicObject("included_template");
        // When the row links no template, one is looked up by tempid and keycode. ie rows are
        // skipped because they only classify, and so are rows without a tempid.
        if (template == null && !"ie".equals(row.getString("keycode")) && row.getLong("tempid") != 0L) {
            template = CommonUtil.getReturnObjInfo(row.getString("tempid"), row.getString("keycode"));
        }
        ClsMServiceSingleData result = new ClsMServiceSingleData();
        result.setFileId(fileId);
        // Rebuilds the category list to read this row's name, so it matches the name sent to the
        // server under the same fallback rules.
        result.setCategory(String.valueOf(this.categories(classifier).get(category).get("name")));
        if (template == null) {
            // Without a template, the result holds only the file id and category, with no error
            // code set.
            return result;
        }
        String templateNumber = template.getString("number");
        result.setTemplateNumber(templateNumber);
        // The bytes are stored as an attachment under the template number so the recognizers can
        // read them by path; the finally below removes it whether or not recognition succeeds.
        String imagePath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, templateNumber, bytes);
        try {
            // A template number known to AlgoApiEnum goes to preset recognition with its endpoint
            // and field enum; any other number goes to OCR recognition.
            String api = AlgoApiEnum.getValue(templateNumber);
            AlgoResultDataVO info = StringUtils.isNotEmpty(api)
                ? OcrDistinguisUtils.distinguishPersetImage("cvp_cls_info", templateNumber, imagePath, null, api, AlgoMapClassEnum.getValue(templateNumber))
                : OcrDistinguisUtils.distinguishOcrImage("cvp_cls_info", templateNumber, imagePath);
            // A nonzero repCode is copied as the error code, with repMessage put in progress, but
            // the fields are still taken from the data.
            if (info.getRepCode() != 0) {
                result.setErrorCode(String.valueOf(info.getRepCode()));
                result.setProgress(info.getRepMessage());
            }
            result.setFields(info.getData());
        } finally {
            CommonUtil.clearUploadFile(imagePath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
        }
        return result;
    }

    /**
     * Builds an error-only result; category, template number and fields stay unset.
     */
    private ClsMServiceSingleData failed(String fileId, String errorCode, String message) {
        ClsMServiceSingleData result = new ClsMServiceSingleData();
        result.setFileId(fileId);
        result.setErrorCode(errorCode);
        result.setProgress(message);
        return result;
    }
}
