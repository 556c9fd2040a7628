/*
 * Algorithm-server replacement: an error answered to the client as {"errorCode": code, "description": message}.
 */
package algo;

public class AlgoException extends Exception {

    /** Bad input: missing or invalid base64, a file that is neither an image nor a PDF, OCR failing. */
    public static final int BAD_INPUT = 1001;

    private final int errorCode;

    public AlgoException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public static AlgoException badInput(String description) {
        return new AlgoException(BAD_INPUT, description);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
