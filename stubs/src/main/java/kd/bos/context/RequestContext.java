/* Stand-in of the kd.bos platform: the current request: the user, and a trace id for the logs. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Always user 1 in this stub, while kd.bos returns the signed-in user's id.
     */
    public long getCurrUserId() {
        return 1L;
    }

    public String getUserName() {
        return "administrator";
    }
}
