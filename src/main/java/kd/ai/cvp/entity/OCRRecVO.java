/*
 * Carries the settings a recognition control needs when it starts up, such as an address, a bill
 * id, a file size ceiling, a trace id, a view type, a type and a markdown name. It is a plain
 * mutable bean with only the implicit no-argument constructor, so each value is filled by its
 * setter and read back unchanged by its getter.
 */
package kd.ai.cvp.entity;

/**
 * 识别控件初始化信息
 */
public class OCRRecVO {
    private String url;
    /**
     * Primitive long, so an unset bill id reads as 0 rather than null.
     */
    private long billid;
    /**
     * Primitive int that stays 0 until it is set; no unit or range is checked here.
     */
    private int fileSizeMax;
    private String traceId;
    private String viewType;
    private String type;
    private String markdownName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getBillid() {
        return billid;
    }

    public void setBillid(long billid) {
        this.billid = billid;
    }

    public int getFileSizeMax() {
        return fileSizeMax;
    }

    public void setFileSizeMax(int fileSizeMax) {
        this.fileSizeMax = fileSizeMax;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMarkdownName() {
        return markdownName;
    }

    public void setMarkdownName(String markdownName) {
        this.markdownName = markdownName;
    }
}
