/* Stand-in of the kd.bos platform: the log of an import: a message per row, and how many rows failed. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();

    public ImportLogger log(int rowIndex, String message) {
        messages.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        return this;
    }

    /** Host part: the messages logged. */
    public List<String> getMessages() {
        return messages;
    }
}
