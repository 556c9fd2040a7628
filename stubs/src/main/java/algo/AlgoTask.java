/*
 * Algorithm-server replacement: a task of any kind (document parsing, information extraction, classification,
 * text differences, tamper detection). Its job runs on a background daemon thread; the task keeps its status
 * ("running", then "success" or "failed", or "cancel" when cancelled while running) with its result or error
 * message in memory until it is polled by id. Each kind's handler answers the task in its own shape.
 */
package algo;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

final class AlgoTask {

    /** Error code answered for a task id that is not known. */
    static final int UNKNOWN_TASK = 1002;

    /** Task ids are numeric strings (callers parse them as long). */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    interface Job {
        JSONObject run() throws Exception;
    }

    final String id = String.valueOf(NEXT_ID.incrementAndGet());
    /** Written last, so that a reader who sees the end also sees its result and error. */
    volatile String status = "running";
    volatile JSONObject result;
    volatile String error = "";
    private Thread worker;

    /** Adds a task of the job to the tasks and starts it; answers {"taskId"}. */
    static JSONObject start(Map<String, AlgoTask> tasks, Job job) {
        AlgoTask task = new AlgoTask();
        tasks.put(task.id, task);
        Thread worker = new Thread(() -> {
            try {
                task.finish(job.run(), null);
            } catch (AlgoException e) {
                task.finish(null, e.getMessage());
            } catch (Throwable t) {
                task.finish(null, "the task failed (" + t.getClass().getSimpleName()
                        + (t.getMessage() == null ? "" : ": " + t.getMessage()) + ")");
            }
        }, "algo-task-" + task.id);
        worker.setDaemon(true);
        synchronized (task) {
            task.worker = worker;
        }
        worker.start();
        JSONObject data = new JSONObject(true);
        data.put("taskId", task.id);
        return data;
    }

    /** The task of the request's "taskId". */
    static AlgoTask find(Map<String, AlgoTask> tasks, JSONObject request) throws AlgoException {
        String id = request.getString("taskId");
        AlgoTask task = id == null ? null : tasks.get(id.trim());
        if (task == null) {
            throw new AlgoException(UNKNOWN_TASK, "unknown task: " + id);
        }
        return task;
    }

    private synchronized void finish(JSONObject value, String message) {
        if ("running".equals(status)) {
            result = value;
            error = message == null ? "" : message;
            status = message == null ? "success" : "failed";
        }
        worker = null;
    }

    /** Cancels the task while it runs; a finished task keeps its status and result. */
    synchronized void cancel() {
        if ("running".equals(status)) {
            status = "cancel";
            if (worker != null) {
                worker.interrupt();
            }
        }
    }
}
