/*
 * Stand-in of the kd.bos platform (host part): the data model of a form. A value set on it fires the form's
 * propertyChanged when it changes the value, unless set between beginInit and endInit.
 */
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class BillModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private boolean initializing;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public BillModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** Host part: new data with the defaults of the metadata. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        Map<String, Object> defaults = type.getMeta().getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach(dataEntity::set);
        }
    }

    /** Host part: the stored data with this pk; as a copy it gets a new pk when saved. */
    public void load(Object pk, boolean copy) {
        dataEntity = DataStore.get(type.getName(), pk);
        if (dataEntity == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with pk " + pk);
        }
        if (copy) {
            dataEntity.set("id", ((DynamicProperty) type.getPrimaryKey()).defaultValue());
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntries argument is ignored here, and the same object is always returned; in the
     * platform, passing true also makes the entry rows available.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryKey);
        for (int i = rows.length - 1; i >= 0; i--) {
            entry.remove(rows[i]);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    /** Host part: the row of an entry the user is on. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /**
     * In this stub the call does nothing; in the platform it marks whether the form's data counts
     * as changed.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    /**
     * In this stub the call does nothing; in the platform it writes the model's state to the
     * page's cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (!initializing && !dataEntity.isInitializing() && !Objects.equals(old, now)) {
            boolean entry = type.findEntry(key) != null;
            SessionManager.getCurrent().show("value " + key + (entry ? "[" + row + "]" : "") + " = "
                    + (now instanceof DynamicObject ? ((DynamicObject) now).getPkValue() : now));
            PropertyChangedArgs args = new PropertyChangedArgs(this, target.getDynamicObjectType().getProperty(key),
                    new ChangeData[]{new ChangeData(target, old, now)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    public int createNewEntryRow(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).addNew();
        return dataEntity.getDynamicObjectCollection(entryKey).size() - 1;
    }

    private DynamicObject target(String key, int row) {
        EntryProp entry = type.findEntry(key);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry.getName()).get(row);
    }
}
