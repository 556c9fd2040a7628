/* Stand-in of the kd.bos platform: the kind of a confirm. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
