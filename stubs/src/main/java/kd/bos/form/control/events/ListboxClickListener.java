/* Stand-in of the kd.bos platform: hears item clicks on a list box. */
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
