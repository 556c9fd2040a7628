package kd.ai.cvp.entity.template;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板识别区域
 */
public class DistinguishPos {
    private List<Text> recognitionArea = new ArrayList<>();

    public List<Text> getRecognitionArea() {
        return recognitionArea;
    }

    public void setRecognitionArea(List<Text> recognitionArea) {
        this.recognitionArea = recognitionArea;
    }
}
