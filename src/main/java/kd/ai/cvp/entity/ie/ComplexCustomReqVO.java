/*
 * Request options for parsing a complex document: which pages to extract, whether to extract
 * tables and embedded images, whether to keep position and page data, the table output type and a
 * version. The full constructor takes them in field order. The no-argument constructor leaves the
 * flags false and the rest null.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 复杂文档解析请求：页码（从1开始）、是否提取表格和图片、版本
 */
public class ComplexCustomReqVO {
    /**
     * Page numbers start at 1 according to the class note, so a ten-page document uses 1 to 10;
     * the list is stored as given, without copying.
     */
    private List<Integer> extractPages;
    private boolean extractTable;
    private boolean extractImageInDoc;
    private boolean docWithSiteAndPage;
    /**
     * Free text; the bean does not limit which output types are accepted.
     */
    private String tableOutType;
    private String version;

    public ComplexCustomReqVO() {
    }

    public ComplexCustomReqVO(List<Integer> extractPages, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage, String tableOutType, String version) {
        this.extractPages = extractPages;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
        this.docWithSiteAndPage = docWithSiteAndPage;
        this.tableOutType = tableOutType;
        this.version = version;
    }

    public List<Integer> getExtractPages() {
        return extractPages;
    }

    public void setExtractPages(List<Integer> extractPages) {
        this.extractPages = extractPages;
    }

    /**
     * Boolean getters here use the is prefix, while ComplexExtractVO uses get for the same
     * switches.
     */
    public boolean isExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public boolean isExtractImageInDoc() {
        return extractImageInDoc;
    }

    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    public boolean isDocWithSiteAndPage() {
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
}
