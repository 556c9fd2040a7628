/*
 * The no-argument constructor leaves both fields null, while the two-argument constructor sets
 * code and message together. code is a string, so compare it with "100" rather than with a number.
 */
package kd.ai.cvp.entity;

/**
 * 校验结果：code 为 100 时通过，0 时不通过，message 为说明
 */
public class CvpResultData {
    private String code;
    private String message;

    public CvpResultData() {
    }

    public CvpResultData(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
