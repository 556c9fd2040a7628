/* Stand-in of the kd.bos platform: a row of a list is about to be shown; a plug-in may cancel it. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private boolean cancel;

    public PackageDataEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
