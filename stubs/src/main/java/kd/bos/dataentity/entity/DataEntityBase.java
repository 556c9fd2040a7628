/* Stand-in of the kd.bos platform: the base of entity data. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
