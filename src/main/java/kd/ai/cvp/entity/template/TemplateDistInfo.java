/*
 * Wraps a template's recognition markup, whose only content is a DistinguishPos.
 */
package kd.ai.cvp.entity.template;

/**
 * 模板识别标注信息
 */
public class TemplateDistInfo {
    private DistinguishPos distinguishPos;

    public DistinguishPos getDistinguishPos() {
        return distinguishPos;
    }

    public void setDistinguishPos(DistinguishPos distinguishPos) {
        this.distinguishPos = distinguishPos;
    }
}
