/* Stand-in of the kd.bos platform: hears a list's filter event. */
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
