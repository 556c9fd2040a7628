/* Stand-in of the kd.bos platform: entity types read once from the product's metadata files. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String id) {
        return TYPES.computeIfAbsent(id, key -> new MainEntityType(readMeta(key)));
    }

    /** Host part: the metadata file of a form or entity id. */
    public static JSONObject readMeta(String id) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + id);
            }
            return JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
