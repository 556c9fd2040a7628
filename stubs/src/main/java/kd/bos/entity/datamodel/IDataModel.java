/* Stand-in of the kd.bos platform: a form's data model. */
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);
}
