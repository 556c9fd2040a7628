/*
 * Holds template recognition markup for an import check. Both parts are typed as Object, so any
 * parsed form can be stored, and users must check the type before casting.
 */
package kd.ai.cvp.entity.template;

/**
 * 模板识别标注信息（引入校验用）
 */
public class TemplateDistInfoVO {
    private Object distinguishData;
    private Object distinguishPos;

    public Object getDistinguishData() {
        return distinguishData;
    }

    public void setDistinguishData(Object distinguishData) {
        this.distinguishData = distinguishData;
    }

    public Object getDistinguishPos() {
        return distinguishPos;
    }

    public void setDistinguishPos(Object distinguishPos) {
        this.distinguishPos = distinguishPos;
    }
}
