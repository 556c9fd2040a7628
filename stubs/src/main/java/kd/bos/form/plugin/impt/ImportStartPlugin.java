/*
 * Stand-in of the kd.bos platform (host part): the plug-in of the import start form. On open it builds the
 * import context and the import plug-in named in the custom param "plugins"; files uploaded into "uploadap" go
 * to the import, and btnok runs it and shows what each row came to.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    private ImportContext ctx;
    private BatchImportPlugin importPlugin;

    @Override
    public void registerListener(EventObject e) {
        ((Control) getControl("uploadap")).addUploadListener(this);
        addClickListeners("btnok");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        ctx = new ImportContext(getView(), (String) getView().getFormShowParameter().getCustomParam("BillFormId"));
        List<Map<String, Object>> plugins = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("plugins");
        try {
            importPlugin = ((BatchImportPlugin) Class.forName((String) plugins.get(0).get("ClassName")).getDeclaredConstructor().newInstance())
                    .setContext(RequestContext.get(), ctx, new ArrayList<>());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void afterUpload(UploadEvent e) {
        ctx.getAllUrls().add(e.getUrls()[0].toString());
    }

    @Override
    public void click(EventObject evt) {
        int saved = 0;
        for (ApiResult result : importPlugin.importData()) {
            saved += ((List<?>) result.getData()).size();
        }
        for (String url : ctx.getAllUrls()) {
            ctx.getLogger(url).getMessages().forEach(m -> SessionManager.getCurrent().show("import " + m));
        }
        SessionManager.getCurrent().show("import: " + saved + " saved");
    }
}
