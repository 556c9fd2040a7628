/* Stand-in of the kd.bos platform: names the parent's plug-in and action that hear a child form close. */
package kd.bos.form;

public class CloseCallBack {
    private final String controllerClassName;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String controllerClassName, String actionId) {
        this.controllerClassName = controllerClassName;
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }
}
