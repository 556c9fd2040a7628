/*
 * Carries the result of a test recognition against a preset template: the file address, each field
 * name mapped to its recognised value, and the recognised text lines in order.
 */
package kd.ai.cvp.entity;

import java.util.List;
import java.util.Map;

/**
 * 预置模板测试识别结果：文件地址、字段名称与识别值、识别出的文本行
 */
public class OcrRecResponseVO {
    private String url;
    private Map<String, String> fields;
    private List<String> lines;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }
}
