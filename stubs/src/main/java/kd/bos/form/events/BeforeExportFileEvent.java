/* Stand-in of the kd.bos platform: a list is about to write its export file; a plug-in may name it. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

public class BeforeExportFileEvent extends EventObject {
    private final MainEntityType mainEntityType;
    private String fileName;

    public BeforeExportFileEvent(Object source, MainEntityType mainEntityType, String fileName) {
        super(source);
        this.mainEntityType = mainEntityType;
        this.fileName = fileName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
