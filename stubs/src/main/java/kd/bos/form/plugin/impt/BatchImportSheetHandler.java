/*
 * Stand-in of the kd.bos platform: turns the rows of an import sheet into bills. Rows 0 to 3 are headers, row 2
 * holding the field codes; each later row becomes one ImportBillData of its values by code, with its sheet row
 * number (from 1) under ROWNUM.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public class BatchImportSheetHandler {
    private final ImportContext ctx;
    private final String url;
    private List<String> codes = new ArrayList<>();

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType type, String url, Map<String, Object> option, HeartBeat heartBeat) {
        this.ctx = ctx;
        this.url = url;
    }

    /** Host part: one row of the sheet, its cells as text. */
    public void row(int index, List<String> cells) {
        if (index == 2) {
            codes = cells;
        } else if (index > 3) {
            JSONObject data = new JSONObject(true);
            for (int i = 0; i < cells.size() && i < codes.size(); i++) {
                if (!codes.get(i).isEmpty() && !cells.get(i).isEmpty()) {
                    data.put(codes.get(i), cells.get(i));
                }
            }
            data.put("ROWNUM", index + 1);
            ctx.addBillData(url, new ImportBillData(data, index + 1, index + 1));
        }
    }

    /** Host part: the sheet has been read. */
    public void end() {
        ctx.setResolveComplete(url);
    }
}
