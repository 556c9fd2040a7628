/* Stand-in of the kd.bos platform: hears clicks on a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
