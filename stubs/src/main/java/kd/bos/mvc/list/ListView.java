/*
 * Stand-in of the kd.bos platform (host part): the list of an entity's stored records, with the list
 * plug-ins of its metadata ("listPlugins", controls under "listControls"). Operations run on the selected rows.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, parameter.getBillFormId());
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    @Override
    protected String controlsKey() {
        return "listControls";
    }

    @Override
    protected void loadData(Object pk, EventObject e) {
        refresh();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public void refresh() {
        rows.clear();
        rows.addAll(DataStore.query(type.getName(), null));
        selected.clear();
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            shown.add(type.getProperty("number") == null ? row.getPkValue() : row.getString("number"));
        }
        SessionManager.getCurrent().show("rows " + shown);
    }

    /** Host part: the user selects rows by their index in the list. */
    public void select(List<Integer> indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(new ListSelectedRow(rows.get(i).getPkValue()));
        }
    }

    @Override
    protected DynamicObject[] operationData() {
        return selected.stream().map(r -> DataStore.get(type.getName(), r.getPrimaryKeyValue())).toArray(DynamicObject[]::new);
    }

    @Override
    protected void execute(String opType, DynamicObject[] entities) {
        super.execute(opType, entities);
        if ("delete".equals(opType)) {
            refresh();
        }
    }
}
