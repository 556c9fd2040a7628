/*
 * Stand-in of the kd.bos platform (host part): the user's session, with its open views by page id and what
 * the pages showed since it was last read (tips, messages, confirms, forms opened and closed, returned data), and
 * the work that waits for the current event to return.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    /**
     * One instance serves every caller in this stub, whereas the platform's getCurrent gives the
     * session of the current request.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<Runnable> later = new ArrayList<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void register(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    /** Host part: work that waits until the current event has returned (a form shown into a container loads). */
    public void later(Runnable work) {
        later.add(work);
    }

    /** Host part: the current event has returned; runs the waiting work, and what that work leaves waiting. */
    public void runLater() {
        while (!later.isEmpty()) {
            later.remove(0).run();
        }
    }

    public synchronized void show(String line) {
        shown.add(line);
    }

    /** What the pages showed since the last call. */
    public synchronized List<String> drain() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        return lines;
    }
}
