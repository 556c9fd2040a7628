/* Stand-in of the kd.bos platform: hears uploads into a control. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent e) {
    }
}
