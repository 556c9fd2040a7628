/*
 * Open-platform request to extract a complex document from a file url. It carries the same parsing
 * switches as ComplexCustomReqVO plus a quick-parse flag, but it has no page list. Every flag is a
 * primitive boolean that is false unless set, so an omitted switch means off.
 */
package kd.ai.cvp.entity.ie;

/**
 * 开放平台：复杂文档提取请求
 */
public class ComplexExtractVO {
    private String fileUrl;
    private boolean extractTable;
    private boolean extractImageInDoc;
    private boolean docWithSiteAndPage;
    private String tableOutType;
    private String version;
    /**
     * Only this request among these types carries it, and like the other switches it defaults to
     * false.
     */
    private boolean quicklyParse;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public boolean getExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public boolean getExtractImageInDoc() {
        return extractImageInDoc;
    }

    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    public boolean getDocWithSiteAndPage() {
        return docWithSiteAndPage;
    }

    public void setDocWithSiteAndPage(boolean docWithSiteAndPage) {
        this.docWithSiteAndPage = docWithSiteAndPage;
    }

    public String getTableOutType() {
        return tableOutType;
    }

    public void setTableOutType(String tableOutType) {
        this.tableOutType = tableOutType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean getQuicklyParse() {
        return quicklyParse;
    }

    public void setQuicklyParse(boolean quicklyParse) {
        this.quicklyParse = quicklyParse;
    }
}
