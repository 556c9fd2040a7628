/* Stand-in of the kd.bos platform: the platform's error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode downloadFailed = new ErrorCode("downloadFailed", "download failed");
    public static final ErrorCode fileIsExistFailed = new ErrorCode("fileIsExistFailed", "file check failed");
}
