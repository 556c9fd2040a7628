/*
 * Stand-in of the kd.bos platform (host part): the list of an entity's stored records, with the list plug-ins
 * of its metadata ("listPlugins", controls under "listControls", a fixed filter under "listFilter":
 * [[field, compare, value], ...]). Before it loads, its plug-ins set filters; operations run on the selected rows.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focus;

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
        model.createNewData();
        fire(p -> p.afterCreateNewData(e));
        refresh();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListView getTreeListView() {
        return null;
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        JSONArray fixed = meta.getJSONArray("listFilter");
        for (int i = 0; fixed != null && i < fixed.size(); i++) {
            JSONArray f = fixed.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2) instanceof JSONArray ? f.getJSONArray(2).toArray() : f.get(2)));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        e.getCustomQFilters().stream().filter(f -> !all.contains(f)).forEach(all::add);
        rows.clear();
        rows.addAll(DataStore.query(type.getName(), all.toArray(new QFilter[0])));
        selected.clear();
        focus = null;
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            shown.add(type.getProperty("number") == null ? row.getPkValue() : row.getString("number"));
        }
        SessionManager.getCurrent().show("rows " + shown);
    }

    /** Host part: the user selects rows by their index in the list; the first is the focused row. */
    public void select(List<Integer> indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(new ListSelectedRow(rows.get(i).getPkValue()));
        }
        focus = selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    protected void prepare(FormOperate operate) {
        operate.setListFocusRow(focus);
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
