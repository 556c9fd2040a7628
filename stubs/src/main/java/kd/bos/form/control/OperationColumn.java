/* Stand-in of the kd.bos platform: a column of operation links in a grid. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
