/*
 * Stand-in of the kd.bos platform (host part): the list of an entity's stored records, with the list plug-ins
 * of its metadata ("listPlugins", controls under "listControls", a fixed filter under "listFilter":
 * [[field, compare, value], ...]). Before it loads, its plug-ins set filters, and each row is packaged unless a
 * plug-in cancels it; operations run on the selected rows.
 */
package kd.bos.mvc.list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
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

    /** A list form other than bos_list brings its own plug-ins and controls; the data is the bill's entity. */
    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, EntityMetadataCache.readMeta("bos_list".equals(parameter.getFormId()) ? parameter.getBillFormId() : parameter.getFormId()),
                EntityMetadataCache.getDataEntityType(entityOf(parameter.getBillFormId())));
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

    /**
     * This stub always gives null, even for a list that has a tree.
     */
    public ListView getTreeListView() {
        return null;
    }

    /** The list's filters: the fixed ones of its metadata and those its plug-ins set. */
    private List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        JSONArray fixed = EntityMetadataCache.readMeta(getBillFormId()).getJSONArray("listFilter");
        for (int i = 0; fixed != null && i < fixed.size(); i++) {
            JSONArray f = fixed.getJSONArray(i);
            filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2) instanceof JSONArray ? f.getJSONArray(2).toArray() : f.get(2)));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fireList(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        e.getCustomQFilters().stream().filter(f -> !all.contains(f)).forEach(all::add);
        return all;
    }

    @Override
    public void refresh() {
        List<QFilter> all = filters();
        rows.clear();
        for (DynamicObject row : DataStore.query(type.getName(), all.toArray(new QFilter[0]))) {
            PackageDataEvent e = new PackageDataEvent(row);
            fire(p -> p.packageData(e));
            if (!e.isCancel()) {
                rows.add(row);
            }
        }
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
        selectPks(indexes.stream().map(i -> rows.get(i).getPkValue()).collect(Collectors.toList()));
    }

    /** Host part: rows selected by pk, as a client that knows them sends them; the first is the focused row. */
    public void selectPks(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = DataStore.get(type.getName(), pk);
            row.setBillNo(record == null || type.getProperty("billno") == null ? null : record.getString("billno"));
            selected.add(row);
        }
        focus = selected.isEmpty() ? null : selected.get(0);
    }

    /** Host part: in a lookup list, the user confirms the selected rows, which go back to the opener. */
    public void pick() {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selected);
        returnDataToParent(picked);
        close();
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
        if ("export".equals(opType)) {
            export();
        } else {
            super.execute(opType, entities);
        }
    }

    @Override
    protected void afterOperation(String opType) {
        if ("delete".equals(opType)) {
            refresh();
        }
    }

    /**
     * Exports the rows of the list's filters, as the plug-ins set them, to an xlsx file: rows 0 to 3 are headers
     * (entity name, field captions, field codes, field types) and each record's header fields follow. The file
     * goes to the temp file cache and its url is shown.
     */
    private void export() {
        BeforeQueryOfExportEvent query = new BeforeQueryOfExportEvent(this, filters().toArray(new QFilter[0]));
        fireList(p -> p.beforeQueryOfExport(query));
        BeforeExportFileEvent naming = new BeforeExportFileEvent(this, type, type.getName());
        fireList(p -> p.beforeExportFile(naming));
        try {
            List<DynamicProperty> fields = new ArrayList<>();
            type.getProperties().stream().filter(p -> p instanceof DynamicProperty && !(p instanceof EntryProp) && !"id".equals(p.getName()))
                    .forEach(p -> fields.add((DynamicProperty) p));
            File file = Files.createTempFile("export", ".xlsx").toFile();
            try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
                Sheet sheet = workbook.createSheet(type.getName());
                sheet.createRow(0).createCell(0).setCellValue(type.getDisplayName().getLocaleValue());
                Row captions = sheet.createRow(1);
                Row codes = sheet.createRow(2);
                Row types = sheet.createRow(3);
                for (int i = 0; i < fields.size(); i++) {
                    captions.createCell(i).setCellValue(fields.get(i).getName());
                    codes.createCell(i).setCellValue(fields.get(i).getName());
                    types.createCell(i).setCellValue(fields.get(i).getType());
                }
                int r = 4;
                for (DynamicObject obj : DataStore.query(type.getName(), query.getFilters())) {
                    Row row = sheet.createRow(r++);
                    for (int i = 0; i < fields.size(); i++) {
                        Object v = obj.get(fields.get(i).getName());
                        row.createCell(i).setCellValue(v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                                : v == null ? "" : v.toString());
                    }
                }
                workbook.write(out);
            }
            fireList(p -> p.afterExportFile(new ExportFileEvent(this, file)));
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(naming.getFileName() + ".xlsx", Files.readAllBytes(file.toPath()), 7200);
            SessionManager.getCurrent().show("export " + url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public void clearSelection() {
        selected.clear();
        focus = null;
    }
}
