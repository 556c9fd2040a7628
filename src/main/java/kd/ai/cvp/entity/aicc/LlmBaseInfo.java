/*
 * Describes one large-model service by its number, name, active flag and a fastjson JSONArray of
 * model tags.
 */
package kd.ai.cvp.entity.aicc;

import com.alibaba.fastjson.JSONArray;

/**
 * AICC 大模型服务信息
 */
public class LlmBaseInfo {
    private String number;
    private String name;
    /**
     * Boxed Boolean, so it stays null until it is set; unboxing it to a primitive boolean in that
     * state throws NullPointerException.
     */
    private Boolean active;
    private JSONArray modelTags;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public JSONArray getModelTags() {
        return modelTags;
    }

    public void setModelTags(JSONArray modelTags) {
        this.modelTags = modelTags;
    }
}
