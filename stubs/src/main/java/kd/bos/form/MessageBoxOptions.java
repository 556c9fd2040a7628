/* Stand-in of the kd.bos platform: the buttons of a confirm. */
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}
