/*
 * Maps each preset template number to the relative path of the algorithm endpoint that recognizes
 * it; ClassifierOperateMService treats a non-null result as the signal to use preset recognition
 * instead of OCR.
 */
package kd.ai.cvp.common.Enum;

/**
 * 预置模板编码与算法接口地址
 */
public enum AlgoApiEnum {
    CERTIFICATE_OF_RESIGNATION("OPM-CertificateOfResignation", "/demission/recognize"),
    CERTIFICATE_OF_DEGREE("OPM-CertificateOfDegree", "/education/recognize"),
    DIPLOMA("OPM-Diploma", "/diploma/recognize"),
    INVOICE("OPM-Invoice", "/vatinvoice/recognition/five"),
    BANK_RECEIPT("OPM-BankReceipt", "/template/bankTicket"),
    BANK_CARD("OPM-BankCard", "/presetocr/bankcard/recognize"),
    ID_CARD_FRONT("OPM-IDCardFront", "/presetocr/idcard/recognize"),
    /**
     * Shares the front side's endpoint path, so the two sides differ only by template number,
     * whose casing (IdCard versus IDCard) must match exactly.
     */
    ID_CARD_BACK("OPM-IdCardBack", "/presetocr/idcard/recognize"),
    DRIVING_LICENSE_FRONT("OPM-DrivingLicenseFront", "/presetocr/drivingLicense/recognize/front"),
    PASSPORT("OPM-Passport", "/presetocr/passport/recognize"),
    GENERAL_SPOTTING("OPM-GeneralSpotting", "/presetocr/general/spotting"),
    GENERAL_TABLE_PRESET("OPM-GeneralTablePreset", "/table/generalTableRec/rec"),
    PAYMENT_RECORD("OPM-PaymentRecord", "/nlpservice/paymentExtract");

    private final String number;
    private final String api;

    AlgoApiEnum(String number, String api) {
        this.number = number;
        this.api = api;
    }

    /**
     * 预置模板编码对应的算法接口地址，非预置模板返回 null
     */
    public static String getValue(String number) {
        // Linear, case-sensitive scan. A null number returns null rather than throwing, because
        // equals is called on each constant's own number.
        for (AlgoApiEnum e : values()) {
            if (e.number.equals(number)) {
                return e.api;
            }
        }
        return null;
    }
}
