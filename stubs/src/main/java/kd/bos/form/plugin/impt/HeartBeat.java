/* Stand-in of the kd.bos platform: keeps a long import alive (nothing to do here). */
package kd.bos.form.plugin.impt;

public class HeartBeat {
}
