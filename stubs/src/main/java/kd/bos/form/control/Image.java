/* Stand-in of the kd.bos platform: an image; the url set on it is shown (a data url in short). */
package kd.bos.form.control;

import kd.bos.mvc.SessionManager;

public class Image extends Control {
    public void setUrl(String url) {
        SessionManager.getCurrent().show("image " + getKey() + ": " + (url.length() > 60 ? url.substring(0, 60) + "..." : url));
    }
}
