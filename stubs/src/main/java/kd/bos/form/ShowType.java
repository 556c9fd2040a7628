/* Stand-in of the kd.bos platform: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, InContainer
}
