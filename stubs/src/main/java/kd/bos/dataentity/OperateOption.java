/* Stand-in of the kd.bos platform: the options of an operation. */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
