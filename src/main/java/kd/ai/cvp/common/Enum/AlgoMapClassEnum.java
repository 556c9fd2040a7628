/*
 * Maps each preset template number to the PersetEnum class listing the fields that template
 * yields. It holds the same thirteen numbers as AlgoApiEnum. ClassifierOperateMService passes both
 * lookups for one template number to the preset recognizer, so adding a preset template means
 * adding a constant to both enums.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;

/**
 * 预置模板编码与其可识别字段枚举
 */
public enum AlgoMapClassEnum {
    CERTIFICATE_OF_RESIGNATION("OPM-CertificateOfResignation", COREnum.class),
    CERTIFICATE_OF_DEGREE("OPM-CertificateOfDegree", CODEnum.class),
    DIPLOMA("OPM-Diploma", DiplomaEnum.class),
    INVOICE("OPM-Invoice", InvoiceFivEnum.class),
    BANK_RECEIPT("OPM-BankReceipt", BRNlpEnum.class),
    BANK_CARD("OPM-BankCard", BankCardEnum.class),
    ID_CARD_FRONT("OPM-IDCardFront", IDCFEnum.class),
    ID_CARD_BACK("OPM-IdCardBack", IDCBEnum.class),
    DRIVING_LICENSE_FRONT("OPM-DrivingLicenseFront", DLFEnum.class),
    PASSPORT("OPM-Passport", PassportEnum.class),
    GENERAL_SPOTTING("OPM-GeneralSpotting", GSEnum.class),
    GENERAL_TABLE_PRESET("OPM-GeneralTablePreset", GeneralTablePresetEnum.class),
    PAYMENT_RECORD("OPM-PaymentRecord", PaymentRecordEnum.class);

    private final String number;
    /**
     * Bounded to PersetEnum, so every field listed by the class offers a localized label through
     * getValue.
     */
    private final Class<? extends PersetEnum> clazz;

    AlgoMapClassEnum(String number, Class<? extends PersetEnum> clazz) {
        this.number = number;
        this.clazz = clazz;
    }

    /**
     * 预置模板编码对应的字段枚举，非预置模板返回 null
     */
    public static Class<? extends PersetEnum> getValue(String number) {
        // Linear scan with case-sensitive equals; unknown or null numbers return null, the same as
        // AlgoApiEnum.
        for (AlgoMapClassEnum e : values()) {
            if (e.number.equals(number)) {
                return e.clazz;
            }
        }
        return null;
    }
}
