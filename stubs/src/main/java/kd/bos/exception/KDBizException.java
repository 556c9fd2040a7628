/* Stand-in of the kd.bos platform: a business error whose message is shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(null, message);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode, errorCode.getMessage());
    }
}
