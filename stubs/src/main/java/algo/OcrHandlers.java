/*
 * Algorithm-server replacement: the OCR paths. The preset recognitions answer the text lines of the document
 * and the label/value pairs found in them ("label: value" lines); general text answers also the whole text
 * (a line per line) and general table the rows of the table (a line per row, cells split at wide gaps and
 * separated by tabs). The custom-template recognition answers, for each named area, the text of the words
 * whose box centre lies inside it.
 */
package algo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class OcrHandlers {

    static final String[] PRESET_PATHS = {
        "/demission/recognize",
        "/education/recognize",
        "/diploma/recognize",
        "/vatinvoice/recognition/five",
        "/template/bankTicket",
        "/presetocr/bankcard/recognize",
        "/presetocr/idcard/recognize",
        "/presetocr/drivingLicense/recognize/front",
        "/presetocr/passport/recognize",
        "/presetocr/general/spotting",
        "/table/generalTableRec/rec",
        "/nlpservice/paymentExtract",
    };

    static final String TEMPLATE_PATH = "/ocr/template/recognize";

    private static final String SPOTTING_PATH = "/presetocr/general/spotting";
    private static final String TABLE_PATH = "/table/generalTableRec/rec";

    private OcrHandlers() {
    }

    static void registerAll() {
        for (String path : PRESET_PATHS) {
            AlgoServer.register(path, request -> preset(path, request));
        }
        AlgoServer.register(TEMPLATE_PATH, OcrHandlers::template);
    }

    /**
     * {"image": base64, "bizParam": {...}} -> {"lines": [...], "fields": {label: value}}; general text adds
     * "文字内容" (the lines), general table "表格内容" (the rows).
     */
    static Object preset(String path, JSONObject request) throws AlgoException {
        List<OcrReader.Line> lines = OcrReader.read(OcrReader.decodeBase64(request.get("image")));
        JSONObject fields = new JSONObject(true);
        for (OcrReader.Line line : lines) {
            int colon = firstColon(line.text);
            if (colon < 0) {
                continue;
            }
            String label = line.text.substring(0, colon).trim();
            if (!label.isEmpty() && !fields.containsKey(label)) {
                fields.put(label, line.text.substring(colon + 1).trim());
            }
        }
        if (SPOTTING_PATH.equals(path) || TABLE_PATH.equals(path)) {
            List<String> rows = new ArrayList<>();
            for (OcrReader.Line line : lines) {
                rows.add(SPOTTING_PATH.equals(path) ? line.text
                        : DocHandlers.cells(line).stream().map(c -> c.text).collect(Collectors.joining("\t")));
            }
            fields.put(SPOTTING_PATH.equals(path) ? "文字内容" : "表格内容", String.join("\n", rows));
        }
        return data(lines, fields);
    }

    /** {"image": base64, "areas": [{"name", "x", "y", "width", "height"}]} -> {"lines": [...], "fields": {name: text}}. */
    static Object template(JSONObject request) throws AlgoException {
        JSONArray areas = request.getJSONArray("areas");
        List<OcrReader.Line> lines = OcrReader.read(OcrReader.decodeBase64(request.get("image")));
        JSONObject fields = new JSONObject(true);
        for (int i = 0; i < areas.size(); i++) {
            JSONObject area = areas.getJSONObject(i);
            String name = area.getString("name");
            int x = number(area, "x"), y = number(area, "y");
            int width = number(area, "width"), height = number(area, "height");
            List<OcrReader.Word> inside = new ArrayList<>();
            for (OcrReader.Line line : lines) {
                for (OcrReader.Word word : line.words) {
                    if (word.centreInside(x, y, width, height)) {
                        inside.add(word);
                    }
                }
            }
            fields.put(name, OcrReader.join(inside));
        }
        return data(lines, fields);
    }

    private static JSONObject data(List<OcrReader.Line> lines, JSONObject fields) {
        JSONArray lineArray = new JSONArray();
        for (OcrReader.Line line : lines) {
            lineArray.add(line.toJson());
        }
        JSONObject data = new JSONObject(true);
        data.put("lines", lineArray);
        data.put("fields", fields);
        return data;
    }

    private static int firstColon(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (OcrReader.isColon(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static int number(JSONObject area, String key) {
        return (int) Math.round(area.getDoubleValue(key));
    }
}
