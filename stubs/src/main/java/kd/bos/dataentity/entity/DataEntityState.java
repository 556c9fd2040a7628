/* Stand-in of the kd.bos platform: the change state of an entity's data (not tracked here). */
package kd.bos.dataentity.entity;

public class DataEntityState {
    /**
     * Empty here, so no change flag is kept, unlike kd.bos, which records it on the object's
     * state.
     */
    public void setBizChanged(int ordinal, boolean changed) {
    }
}
