/*
 * Stand-in of the kd.bos platform (host part): a form opened from its show parameter. It builds the form from
 * its metadata (its data type is the metadata's "entity", or the form itself), attaches its plug-ins and fires
 * their events in the platform's order; it runs operations with their operation plug-ins and validators, and
 * tells the session what the page showed.
 */
package kd.bos.mvc.form;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.control.grid.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.ext.form.control.", "kd.bos.list.", "kd.bos.filter."};
    private static int pages;
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final MainEntityType type;
    protected final BillModel model;
    private final FormView parent;
    private final String pageId = "page" + ++pages;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private Object returnData;
    private ConfirmCallBackListener confirm;
    private String confirmValue;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent, String formId) {
        this(parameter, parent, EntityMetadataCache.readMeta(formId), EntityMetadataCache.getDataEntityType(entityOf(formId)));
    }

    protected FormView(FormShowParameter parameter, FormView parent, JSONObject meta, MainEntityType type) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
        this.type = type;
        this.model = new BillModel(this, type);
    }

    /** Host part: the entity whose data a form or list shows: the metadata's "entity", or the form itself. */
    protected static String entityOf(String formId) {
        String entity = EntityMetadataCache.readMeta(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    /**
     * Host part: opens a form as the platform does, as a child of parent or as a page of its own; a child shown
     * into a container loads after the current event (SessionManager.runLater).
     */
    public static FormView show(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        pk = "".equals(pk) ? null : pk;
        SessionManager.getCurrent().show("open " + (list ? "list " + ((ListShowParameter) p).getBillFormId() : p.getFormId())
                + (pk == null ? "" : " pk=" + pk) + (p.getCustomParams().isEmpty() ? "" : " " + JSON.toJSONString(p.getCustomParams())));
        FormView view = list ? new ListView((ListShowParameter) p, parent) : new FormView(p, parent, p.getFormId());
        SessionManager.getCurrent().register(view.pageId, view);
        p.setRootPageId(parent == null ? view.pageId : parent.parameter.getRootPageId());
        Object openPk = pk;
        if (parent != null && p.getOpenStyle().getShowType() == ShowType.InContainer) {
            // a form shown into a container of the page loads once the current event has returned
            SessionManager.getCurrent().later(() -> view.open(openPk));
        } else {
            view.open(pk);
        }
        return view;
    }

    private void open(Object pk) {
        JSONArray classes = meta.getJSONArray(pluginsKey());
        for (Object cls : classes == null ? new JSONArray() : classes) {
            AbstractFormPlugin plugin = newInstance(cls.toString());
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        loadData(pk, e);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        for (Object key : meta.getJSONObject(controlsKey()) == null ? new JSONObject().keySet() : meta.getJSONObject(controlsKey()).keySet()) {
            if (getControl(key.toString()) instanceof DataGrid) {
                ((DataGrid) getControl(key.toString())).bindData();
            }
        }
    }

    /**
     * Creates new data, or loads the data with the pk, and tells the plug-ins (the model is the source of
     * afterCreateNewData). A new bill opened with a pk starts as a copy of that record.
     */
    protected void loadData(Object pk, EventObject e) {
        if (pk == null) {
            BizDataEventArgs create = new BizDataEventArgs(this);
            fire(p -> p.createNewData(create));
            model.createNewData();
            EventObject created = new EventObject(model);
            fire(p -> p.afterCreateNewData(created));
        } else {
            model.load(pk, parameter.getStatus() == OperationStatus.ADDNEW);
            fire(p -> p.afterLoadData(e));
        }
    }

    /** The metadata key of the plug-ins that this kind of view attaches. */
    protected String pluginsKey() {
        return "plugins";
    }

    /** The metadata key of the controls of this kind of view. */
    protected String controlsKey() {
        return "controls";
    }

    /** Host part: calls an event on each plug-in of the form. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Host part: the metadata of a control, as an object (a plain class name gives {"type": name}). */
    public JSONObject controlDef(String key) {
        JSONObject defs = meta.getJSONObject(controlsKey());
        Object def = defs == null ? null : defs.get(key);
        if (def == null || def instanceof JSONObject) {
            return (JSONObject) def;
        }
        JSONObject plain = new JSONObject();
        plain.put("type", def.toString());
        return plain;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (!controls.containsKey(key)) {
            JSONObject def = controlDef(key);
            Control control = null;
            if (def != null) {
                control = newControl(def.getString("type"));
                control.setKey(key);
                control.setView(this);
            }
            controls.put(key, control);
        }
        return (T) controls.get(key);
    }

    private static Control newControl(String simpleName) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Control();
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    /**
     * This stub returns the registered view with its plug-ins attached; the platform's method
     * gives a view of the page without loading its plug-ins.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public String getBigObject(String key) {
                return pageCache.get(key);
            }

            public void putBigObject(String key, String value) {
                pageCache.put(key, value);
            }

            public void removeBigObject(String key) {
                pageCache.remove(key);
            }

            public String getPageId() {
                return pageId;
            }
        };
    }

    /** Host part: whether the form has closed. */
    public boolean isClosed() {
        return closed;
    }

    /** Host part: the last form this view opened that is still open, or null. */
    public FormView lastChild() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).closed) {
                return children.get(i);
            }
        }
        return null;
    }

    @Override
    public void showForm(FormShowParameter p) {
        children.add(show(p, this));
    }

    @Override
    public void showTipNotification(String message) {
        SessionManager.getCurrent().show("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        SessionManager.getCurrent().show("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        SessionManager.getCurrent().show("success: " + message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        SessionManager.getCurrent().show("error " + title + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(null, null, message, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(null, null, message, options, types, listener, null, null);
    }

    /**
     * The stub keeps only the listener and the custom value and records the message and options.
     * The title, detail, confirm type and button names are ignored here, while the platform shows
     * them in the dialog.
     */
    @Override
    public void showConfirm(String title, String detail, String message, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirm = listener;
        confirmValue = customValue;
        SessionManager.getCurrent().show("confirm (" + options + "): " + message);
    }

    /**
     * Only a line is recorded for the session; no control actually changes visibility, unlike the
     * platform, which shows or hides the controls on the page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        SessionManager.getCurrent().show("visible " + visible + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        SessionManager.getCurrent().show("enable " + enable + ": " + String.join(", ", keys));
    }

    /**
     * In this stub the call does nothing; in the platform it sends the model's current values to
     * the page.
     */
    @Override
    public void updateView() {
    }

    /**
     * In this stub the call does nothing; in the platform it refreshes the one control or field
     * with that key on the page.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * A fixed null is returned here, whatever has happened on the page.
     */
    @Override
    public Object getActionResult() {
        return null;
    }

    /**
     * In this stub the call does nothing; the platform applies the given properties to that
     * control on the page.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
    }

    /**
     * In this stub the call does nothing; in the platform it sends the pending changes of the
     * given view to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Host part: the user answers the last confirm. */
    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirm.getCallBackId(), result, confirmValue);
        confirm = null;
        fire(p -> p.confirmCallBack(e));
    }

    /** Host part: the user clicks a control; a button bound to an operation ("op" in its metadata) then runs it. */
    public void click(String key) {
        ((Control) getControl(key)).click();
        String op = controlDef(key).getString("op");
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** Host part: the user clicks a toolbar item; an item bound to an operation then runs it unless cancelled. */
    public void itemClick(String itemKey) {
        JSONObject item = meta.getJSONObject(controlsKey()).getJSONObject(itemKey);
        boolean clicked = ((Toolbar) getControl(item.getString("toolbar"))).itemClick(itemKey);
        if (clicked && item.getString("op") != null) {
            invokeOperation(item.getString("op"));
        }
    }

    /** Host part: a custom control sends an event with its args. */
    public void customEvent(String key, String eventName, String args) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, args);
        fire(p -> p.customEvent(e));
    }

    /**
     * Host part: the user uploads a file. Into an attachment field it goes to the temp file cache and the field
     * holds it (a bd_attachment with its url and name); into a picture field it goes to the image service and
     * the field holds its path; for a control it goes to the attachment service, as a custom control's upload
     * does, and the control's upload listeners hear of it. Returns the url.
     */
    public String upload(String key, String fileName, byte[] bytes) {
        DynamicProperty field = (DynamicProperty) type.getProperty(key);
        String url;
        if (field != null && "picture".equals(field.getType())) {
            url = FileServiceFactory.getImageFileService().upload(new FileItem(fileName,
                    "/image/" + UUID.randomUUID() + "/" + fileName, new ByteArrayInputStream(bytes)));
            model.setValue(key, url);
        } else if (field != null && "bd_attachment".equals(field.getMulRefEntity())) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, 7200);
            DynamicObject attachment = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_attachment"));
            attachment.set("url", url);
            attachment.set("name", fileName);
            DataStore.save(attachment);
            MulBasedataDynamicObjectCollection rows = (MulBasedataDynamicObjectCollection) field.defaultValue();
            rows.addNew().set("fbasedataid", attachment);
            model.setValue(key, rows);
        } else {
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName,
                    "/attachment/" + UUID.randomUUID() + "/" + fileName, new ByteArrayInputStream(bytes)));
            ((Control) getControl(key)).uploaded(url);
        }
        SessionManager.getCurrent().show("upload " + key + ": " + url);
        return url;
    }

    /**
     * The OperateOption is ignored in this stub, so options the platform honours while it runs an
     * operation have no effect here.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return invokeOperation(operateKey);
    }

    /**
     * Runs an operation of the form: beforeDoOperation (a plug-in may cancel), the operation plug-ins and their
     * validators (an error stops it), the operation itself, then afterDoOperation.
     */
    public OperationResult invokeOperation(String key) {
        JSONObject op = meta.getJSONObject("operations") == null ? null : meta.getJSONObject("operations").getJSONObject(key);
        if (op == null) {
            throw new IllegalArgumentException("no operation " + key + " on " + meta.getString("id"));
        }
        FormOperate operate = "donothing".equals(op.getString("type")) ? new Donothing(key)
                : "save".equals(op.getString("type")) ? new Save(key) : new FormOperate(key);
        prepare(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        DynamicObject[] entities = operationData();
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            extended[i] = new ExtendedDataEntity(entities[i]);
        }
        OperationResult result = new OperationResult();
        JSONArray opPlugins = op.getJSONArray("plugins");
        for (Object cls : opPlugins == null ? new JSONArray() : opPlugins) {
            AbstractOperationServicePlugIn opPlugin = newInstance(cls.toString());
            opPlugin.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            opPlugin.onAddValidators(validators);
            for (AbstractValidator v : validators.getValidators()) {
                result.getErrors().addAll(v.run(type, extended));
            }
        }
        result.getErrors().forEach(m -> SessionManager.getCurrent().show("validation: " + m));
        if (result.isSuccess()) {
            execute(op.getString("type"), entities);
            SessionManager.getCurrent().show("op " + key + ": done");
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
        if (result.isSuccess()) {
            afterOperation(op.getString("type"));
        }
        return result;
    }

    /** What the page does once an operation and its plug-ins are through (a list: reload after a delete). */
    protected void afterOperation(String opType) {
    }

    /** Gives an operation what this kind of view knows of it (a list: its focused row). */
    protected void prepare(FormOperate operate) {
    }

    /** The entities an operation of this view runs on. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** Does the work of an operation type once its validators pass. */
    protected void execute(String opType, DynamicObject[] entities) {
        if ("save".equals(opType)) {
            SaveServiceHelper.save(entities);
        } else if ("delete".equals(opType)) {
            for (DynamicObject entity : entities) {
                DataStore.delete(type.getName(), entity.getPkValue());
            }
        } else if ("close".equals(opType)) {
            close();
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        SessionManager.getCurrent().show("return " + (data instanceof String ? data : JSON.toJSONString(data)));
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().show("close " + parameter.getFormId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(p -> {
                if (p.getClass().getName().equals(callBack.getControllerClassName())) {
                    p.closedCallBack(e);
                }
            });
        }
    }
}
