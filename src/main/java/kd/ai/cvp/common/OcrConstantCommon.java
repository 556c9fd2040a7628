package kd.ai.cvp.common;

/**
 * 视觉识别常量
 */
public class OcrConstantCommon {

    /**
     * 预置模板
     */
    public static final class PersetTemplate {
        /**
         * 海外版本不提供的预置模板编码
         */
        public static final String[] BAIDU_TEMPLATE_NUMBERS = {"OPM-Invoice", "OPM-DrivingLicenseFront", "OPM-IDCardFront", "OPM-IdCardBack"};
    }
}
