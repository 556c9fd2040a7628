/* Stand-in of the kd.bos platform: an import plug-in: it reads the uploaded files into rows and saves them in batches. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.ctx = ctx;
        return this;
    }

    public String getDefaultImportType() {
        return "new";
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected void resolveExcel() {
    }

    protected MainEntityType buildMainEntityType(JSONObject option) {
        return EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
    }

    protected abstract ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger);

    /** Host part: resolves the files, then saves the rows of each in batches; returns the batches' results. */
    public List<ApiResult> importData() {
        resolveExcel();
        List<ApiResult> results = new ArrayList<>();
        for (String url : ctx.getAllUrls()) {
            List<ImportBillData> rows = ctx.getBillData(url);
            for (int from = 0; from < rows.size(); from += getBatchImportSize()) {
                List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + getBatchImportSize())));
                results.add(save(batch, ctx.getLogger(url)));
            }
        }
        return results;
    }
}
