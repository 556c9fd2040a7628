/*
 * Reference-field information for a template: the anchor data and the control data, both held as
 * Object values that readers must cast.
 */
package kd.ai.cvp.entity.renfence;

/**
 * 模板参照字段信息：锚点信息、控件信息
 */
public class RenfenceInfoVO {
    private Object anchor;
    private Object referenceData;

    public Object getAnchor() {
        return anchor;
    }

    public void setAnchor(Object anchor) {
        this.anchor = anchor;
    }

    public Object getReferenceData() {
        return referenceData;
    }

    public void setReferenceData(Object referenceData) {
        this.referenceData = referenceData;
    }
}
