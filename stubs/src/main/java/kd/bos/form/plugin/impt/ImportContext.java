/* Stand-in of the kd.bos platform: an import run: its form, entity, uploaded files, their rows and logs. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final String billFormId;
    private final List<String> urls = new ArrayList<>();
    private final Map<String, Object> option = new HashMap<>();
    private final Map<String, List<ImportBillData>> billData = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();

    public ImportContext(IFormView view, String billFormId) {
        this.view = view;
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public void addBillData(String url, ImportBillData data) {
        billData.computeIfAbsent(url, k -> new ArrayList<>()).add(data);
    }

    public void setResolveComplete(String url) {
        billData.computeIfAbsent(url, k -> new ArrayList<>());
    }

    /** Host part: the rows read from a file. */
    public List<ImportBillData> getBillData(String url) {
        return billData.getOrDefault(url, new ArrayList<>());
    }
}
