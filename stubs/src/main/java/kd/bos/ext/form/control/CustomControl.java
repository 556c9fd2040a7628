/* Stand-in of the kd.bos platform: a custom (front-end) control; the data a plug-in pushes to it is shown. */
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;

public class CustomControl extends Control {
    public void setData(Object data) {
        SessionManager.getCurrent().show("custom " + getKey() + ": " + JSON.toJSONString(data));
    }
}
