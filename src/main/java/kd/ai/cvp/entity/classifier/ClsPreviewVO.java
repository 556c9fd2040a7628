/*
 * One file as uploaded by the test-page control, with its name, url, type and a size stored as a
 * primitive long.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 测试页面：控件上传的文件
 */
public class ClsPreviewVO {
    private String name;
    private String url;
    /**
     * Defaults to 0 when not set; unlike in ClsTargetFile, the size here is numeric rather than a
     * String.
     */
    private long size;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
