/* Stand-in of the kd.bos platform: a form's data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryData(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void setDataChanged(boolean changed);

    void updateCache();

    DynamicObject getDataEntity(boolean includeEntries);

    void deleteEntryRows(String entryKey, int[] rows);

    int getEntryCurrentRowIndex(String entryKey);

    void beginInit();

    void endInit();
}
