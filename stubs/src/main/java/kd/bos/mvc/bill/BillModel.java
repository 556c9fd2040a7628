/*
 * Stand-in of the kd.bos platform (host part): the data model of a form. A value set on it fires the form's
 * propertyChanged when it changes the value.
 */
package kd.bos.mvc.bill;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** Host part: the stored data with this pk. */
    public void load(Object pk) {
        dataEntity = DataStore.get(type.getName(), pk);
        if (dataEntity == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with pk " + pk);
        }
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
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

    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (!Objects.equals(old, now)) {
            boolean entry = type.findEntry(key) != null;
            SessionManager.getCurrent().show("value " + key + (entry ? "[" + row + "]" : "") + " = "
                    + (now instanceof DynamicObject ? ((DynamicObject) now).getPkValue() : now));
            PropertyChangedArgs args = new PropertyChangedArgs(this, target.getDynamicObjectType().getProperty(key),
                    new ChangeData[]{new ChangeData(entry ? row : 0, target, old, now)});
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
