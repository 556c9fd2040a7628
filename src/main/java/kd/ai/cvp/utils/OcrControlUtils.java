/*
 * Helpers for the recognition pages: plan and template-config lookups through the data services,
 * pushing event payloads to front-end custom controls, and turning uploaded files into base64 or
 * PNG streams. Image inputs are read fully into memory through StreamHandleUtils.copyStream before
 * decoding, rendering or encoding, and every returned InputStream is an in-memory byte stream. The
 * PDF helpers work only on the first page.
 */
package kd.ai.cvp.utils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 识别控件交互、图片及pdf处理、方案查询
 */
public class OcrControlUtils {

    /**
     * 识别图片的最大边长，超出时等比缩小
     */
    private static final int MAX_IMAGE_SIDE = 2048;

    /**
     * pdf 转图片的分辨率
     */
    private static final float PDF_DPI = 200f;

    /**
     * 业务对象的识别方案，未配置时返回 null
     */
    public static DynamicObject getObjByPlanBusinessObject(String businessObject) {
        return BusinessDataServiceHelper.loadSingle("cvp_plan", new QFilter[]{new QFilter("businessobject", "=", businessObject)});
    }

    /**
     * 按编码取数据，编码为空或不存在时返回 null
     */
    public static DynamicObject getBindingObjCacheByNumber(String entityName, String number) {
        // The empty check skips the query for a blank number and returns null, just as for a
        // number with no match.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 是否已有该编码的方案
     */
    public static boolean objByPlanNumberExit(String number) {
        return BusinessDataServiceHelper.loadSingle("cvp_plan", new QFilter[]{new QFilter("number", "=", number)}) != null;
    }

    /**
     * 方案的模板配置
     */
    public static DynamicObjectCollection getPlanConfigObjList(Object planId) {
        // Unlike getPlanConfigObjByTemplateKey, templateconfig is not selected here, only id and
        // templatenumber.
        return QueryServiceHelper.query("cvp_plan_config", "id,templatenumber", new QFilter[]{new QFilter("plannumber", "=", planId)});
    }

    /**
     * 按模板条件查询方案的模板配置
     */
    public static DynamicObjectCollection getPlanConfigObjByTemplateKey(String compare, String field, Object value) {
        // compare is the QFilter operator, for example "=", applied between field and value.
        return QueryServiceHelper.query("cvp_plan_config", "id,templatenumber,templateconfig", new QFilter[]{new QFilter(field, compare, value)});
    }

    /**
     * 模板向导当前所在页签
     */
    public static String getGuideCurrenName(IFormView view) {
        // Casts the guidecontent control to Tab, so the form must have a Tab under that key.
        return ((Tab) view.getControl("guidecontent")).getCurrentTab();
    }

    /**
     * 控件的页面状态查询（webStatus）在此处理，返回 true 表示事件已处理
     */
    public static boolean checkWebStatus(IFormView view, String eventName, String args) {
        // Only the event name is compared; for webStatus it returns true without touching the
        // view, and every other event returns false for the caller to handle.
        return "webStatus".equals(eventName);
    }

    /**
     * 向自定义控件推送数据：事件名、数据，附一次性标识使相同数据也能再次触发
     */
    public static void setCustomcontrolData(IFormView view, String controlKey, String eventName, Object data) {
        CustomControl control = view.getControl(controlKey);
        Map<String, Object> toWeb = new HashMap<>(4);
        toWeb.put("eventName", eventName);
        toWeb.put("data", data);
        // The key is named timestamp but holds a random UUID string, not a time value.
        toWeb.put("timestamp", UUID.randomUUID().toString());
        control.setData(toWeb);
    }

    /**
     * 向差异分析、信息提取页面的自定义控件推送数据
     */
    public static void setTdaOrTieCustomcontrolData(IFormView view, String controlKey, String eventName, Object data) {
        setCustomcontrolData(view, controlKey, eventName, data);
    }

    /**
     * Reads the whole stream into memory and returns standard base64 without line breaks; the
     * stream is not closed here.
     */
    public static String getFileBase64ByIO(InputStream in) {
        return Base64.getEncoder().encodeToString(StreamHandleUtils.copyStream(in));
    }

    /**
     * 图片转为可直接展示的 data url
     */
    public static String imageIoToBase64(InputStream in) {
        return "data:image/png;base64," + getFileBase64ByIO(in);
    }

    /**
     * pdf 的首页
     */
    public static InputStream getPDFFirstInputStream(InputStream pdf) throws IOException {
        // Copies page 0 into a new document and saves it to memory; try-with-resources then closes
        // both documents, and the returned stream holds only the saved bytes.
        try (PDDocument document = PDDocument.load(pdf); PDDocument first = new PDDocument()) {
            first.addPage(document.getPage(0));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            first.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * pdf 首页转为 png 图片
     */
    public static InputStream getImageInputStreamByPDFInputStream(InputStream pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            // Renders page 0 at 200 DPI; an A4 page of 8.27 by 11.69 inches comes out about 1654
            // by 2338 pixels.
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, PDF_DPI);
            return toPng(image);
        }
    }

    /**
     * 图片过大时等比缩小为 png；keepSmall 为 true 时，未超出大小的图片原样返回
     */
    public static InputStream getZipImageInputStream(InputStream img, boolean keepSmall) throws IOException {
        // The original bytes are kept so a small image can be returned untouched, without
        // re-encoding.
        byte[] bytes = StreamHandleUtils.copyStream(img);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        int side = Math.max(image.getWidth(), image.getHeight());
        // With keepSmall false, an image within the limit is still re-encoded as PNG at its
        // original size.
        if (side <= MAX_IMAGE_SIDE && keepSmall) {
            return new ByteArrayInputStream(bytes);
        }
        if (side > MAX_IMAGE_SIDE) {
            // Scales both sides by MAX_IMAGE_SIDE over the longer side with integer division: a
            // 4000 by 3000 image becomes 2048 by 1536.
            int width = image.getWidth() * MAX_IMAGE_SIDE / side;
            int height = image.getHeight() * MAX_IMAGE_SIDE / side;
            // TYPE_INT_RGB has no alpha channel, so transparency is not kept in the scaled image.
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            image = scaled;
        }
        return toPng(image);
    }

    /**
     * Encodes to PNG in memory and wraps the bytes in a new stream positioned at the start.
     */
    private static InputStream toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
