/*
 * Describes one recognition region: the field it fills, a list of names, and its rectangle on the
 * template image.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 一个识别区域：字段名称及其在模板图片上的位置
 */
public class Text {
    private String fieldName;
    /**
     * Unlike the lists in DistinguishPos and Table, nameList has no initial value and stays null
     * until it is set.
     */
    private List<String> nameList;
    /**
     * x, y, width and height are plain ints with no range check. A region that was never set reads
     * as all zeros.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public void setNameList(List<String> nameList) {
        this.nameList = nameList;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
