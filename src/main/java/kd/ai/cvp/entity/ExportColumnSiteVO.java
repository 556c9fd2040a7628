/*
 * Holds five int column positions, one for each exported kind of data named by its field, and each
 * getter returns what its setter stored. All of them default to 0, which is also a valid first
 * column, so an unset position looks the same as column 0.
 */
package kd.ai.cvp.entity;

/**
 * 导出文件中各字段所在的列（见标题头第2行）
 */
public class ExportColumnSiteVO {
    private int tempCellSite;
    private int referCellSite;
    /**
     * The field, getter and setter all keep the spelling temptageinfo, and renaming any of them
     * changes the bean's property name.
     */
    private int temptageinfoSite;
    private int temptableheadSite;
    private int tempreferenceinfoSite;

    public int getTempCellSite() {
        return tempCellSite;
    }

    public void setTempCellSite(int tempCellSite) {
        this.tempCellSite = tempCellSite;
    }

    public int getReferCellSite() {
        return referCellSite;
    }

    public void setReferCellSite(int referCellSite) {
        this.referCellSite = referCellSite;
    }

    public int getTemptageinfoSite() {
        return temptageinfoSite;
    }

    public void setTemptageinfoSite(int temptageinfoSite) {
        this.temptageinfoSite = temptageinfoSite;
    }

    public int getTemptableheadSite() {
        return temptableheadSite;
    }

    public void setTemptableheadSite(int temptableheadSite) {
        this.temptableheadSite = temptableheadSite;
    }

    public int getTempreferenceinfoSite() {
        return tempreferenceinfoSite;
    }

    public void setTempreferenceinfoSite(int tempreferenceinfoSite) {
        this.tempreferenceinfoSite = tempreferenceinfoSite;
    }
}
