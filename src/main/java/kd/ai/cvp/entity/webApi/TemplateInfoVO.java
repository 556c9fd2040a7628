/*
 * Carries the id, number, name and description of one template offered through the open platform,
 * as plain getters and setters.
 */
package kd.ai.cvp.entity.webApi;

/**
 * 开放平台：可用模板信息
 */
public class TemplateInfoVO {
    /**
     * A primitive long, so an unset id reads as 0.
     */
    private long id;
    private String number;
    private String name;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
