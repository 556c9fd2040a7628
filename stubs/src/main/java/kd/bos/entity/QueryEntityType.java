/* Stand-in of the kd.bos platform: the type of a query over an entity. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class QueryEntityType extends MainEntityType {
    private final MainEntityType mainEntityType;

    public QueryEntityType(JSONObject meta, MainEntityType mainEntityType) {
        super(meta);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
