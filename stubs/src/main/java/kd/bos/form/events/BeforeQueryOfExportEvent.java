/* Stand-in of the kd.bos platform: a list is about to query the rows it exports; a plug-in may change the filters. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {
    private QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
        super(source);
        this.filters = filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
