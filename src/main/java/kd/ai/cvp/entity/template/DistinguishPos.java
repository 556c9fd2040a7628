/*
 * Holds the regions marked on a template: a list of text regions and a list of tables to
 * recognise.
 */
package kd.ai.cvp.entity.template;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板识别区域
 */
public class DistinguishPos {
    /**
     * Both lists start empty rather than null, so a new instance can be iterated at once, though a
     * setter can still store null.
     */
    private List<Text> recognitionArea = new ArrayList<>();
    private List<Table> table = new ArrayList<>();

    public List<Text> getRecognitionArea() {
        return recognitionArea;
    }

    public void setRecognitionArea(List<Text> recognitionArea) {
        this.recognitionArea = recognitionArea;
    }

    public List<Table> getTable() {
        return table;
    }

    public void setTable(List<Table> table) {
        this.table = table;
    }
}
