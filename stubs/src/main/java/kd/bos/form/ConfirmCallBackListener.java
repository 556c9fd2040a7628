/* Stand-in of the kd.bos platform: the id a confirm's answer comes back under. */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    /**
     * This stub drops the plug-in, unlike the platform, which sends the confirm's answer to that
     * plug-in's confirmCallBack.
     */
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}
