/*
 * Stand-in of the kd.bos platform (host part): the in-memory database. One table per entity, keyed by pk;
 * objects go in and come out as copies, with their basedata read afresh. Long pks come from a counter.
 * On start it registers every bill and base entity of the metadata in bos_entityobject, and loads the data the
 * product ships (src/main/resources/data/<entity>.json, an array of records).
 */
package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId = 100000L;

    static {
        reset();
    }

    private DataStore() {
    }

    /** Empties every table, then registers the entities of the metadata and loads the shipped data again. */
    public static synchronized void reset() {
        TABLES.clear();
        for (File file : resourceFiles("metadata")) {
            JSONObject meta = EntityMetadataCache.readMeta(file.getName().replace(".json", ""));
            if ("bill".equals(meta.getString("type")) || "base".equals(meta.getString("type"))) {
                DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
                entity.set("id", meta.getString("id"));
                entity.set("number", meta.getString("id"));
                entity.set("name", meta.getString("name"));
                save(entity);
            }
        }
        for (File file : resourceFiles("data")) {
            String entity = file.getName().replace(".json", "");
            try {
                for (Object record : JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
                    DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                    ((JSONObject) record).forEach(obj::set);
                    save(obj);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** Saves a copy of the object, giving it and its new entry rows a pk first; returns the pk. */
    public static synchronized Object save(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                }
            }
        }
        String entity = obj.getDynamicObjectType().getName();
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(entity, obj.getPkValue()), copy(obj));
        return obj.getPkValue();
    }

    /** A copy of the stored object with this pk (a numeric String is taken for a long pk), or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject obj = table(entity).get(key(entity, pk));
        return obj == null ? null : copy(obj);
    }

    /** Copies of the stored objects that pass every filter, in the order they were first saved. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            boolean pass = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                pass &= f == null || f.test(obj);
            }
            if (pass) {
                found.add(copy(obj));
            }
        }
        return found;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(entity, pk)) != null;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.getOrDefault(entity, new LinkedHashMap<>());
    }

    private static Object key(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        String type = ((DynamicProperty) EntityMetadataCache.getDataEntityType(entity).getPrimaryKey()).getType();
        return pk == null || !"long".equals(type) ? String.valueOf(pk)
                : pk instanceof Number ? (Object) ((Number) pk).longValue()
                : pk.toString().matches("-?\\d+") ? (Object) Long.parseLong(pk.toString()) : pk.toString();
    }

    private static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object value = src.get(p.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    dst.getDynamicObjectCollection(p.getName()).add(copy(row));
                }
            } else if (value instanceof DynamicObject && ((DynamicProperty) p).getRefEntity() != null) {
                DynamicObject fresh = table(((DynamicProperty) p).getRefEntity()).get(key(((DynamicProperty) p).getRefEntity(), value));
                dst.set(p.getName(), fresh == null ? value : copy(fresh));
            } else {
                dst.set(p.getName(), value);
            }
        }
        return dst;
    }

    /** Host part: the files of a resource folder of the product (metadata, data). */
    public static List<File> resourceFiles(String folder) {
        List<File> files = new ArrayList<>();
        try {
            URL url = DataStore.class.getResource("/" + folder);
            File[] found = url == null ? null : new File(url.toURI()).listFiles();
            for (File f : found == null ? new File[0] : found) {
                files.add(f);
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }
}
