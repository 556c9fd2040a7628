/* Stand-in of the kd.bos platform: an attachment panel; each uploaded file is one attachment with its url. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    @Override
    public void uploaded(String url) {
        Map<String, Object> attachment = new HashMap<>(2);
        attachment.put("relativeUrl", url);
        attachment.put("name", url.substring(url.lastIndexOf('/') + 1));
        attachments.add(attachment);
        super.uploaded(url);
    }
}
