/* Stand-in of the kd.bos platform: the button a user answered a confirm with. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
