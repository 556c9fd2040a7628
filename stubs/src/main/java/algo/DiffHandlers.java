/*
 * Algorithm-server replacement: the text-difference paths. A task compares the text lines of two documents
 * (PDF with PDFBox, docx with POI, plain text) with java-diff-utils on a background thread; the client polls it.
 * Line numbers in the answer are 1-based indexes in the lines kept after trimming and the "ignore" filters.
 */
package algo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;

final class DiffHandlers {

    static final int IGNORE_FOOTER = 1;
    static final int IGNORE_HEADER = 2;
    static final int IGNORE_PUNCTUATION = 3;

    /** Whitespace (also full-width) and punctuation (ASCII and Unicode), removed from lines under code 3. */
    private static final Pattern SPACE_AND_PUNCTUATION = Pattern.compile("[\\s\\p{Z}\\p{Punct}\\p{P}]+");
    /** Page-number footers, spaces and commas removed: "3", "- 3 -", "Page 3", "3/10", "Page 3 of 10", "第3页，共10页". */
    private static final Pattern PAGE_NUMBER = Pattern.compile(
            "(?i)[-–—(\\[]*(page|p\\.?)?\\d{1,4}((/|of)\\d{1,4})?[-–—)\\]]*"
                    + "|第\\d{1,4}页(共\\d{1,4}页)?|共\\d{1,4}页第\\d{1,4}页|\\d{1,4}页");

    private static final Map<String, AlgoTask> TASKS = new ConcurrentHashMap<>();

    private DiffHandlers() {
    }

    static void registerAll() {
        AlgoServer.register("/tda/task/create", DiffHandlers::create);
        AlgoServer.register("/tda/task/query", DiffHandlers::query);
        AlgoServer.register("/tda/task/cancel", DiffHandlers::cancel);
    }

    /** A text line of a document with its 1-based page and its comparison key. */
    private static final class Line {
        final String text;
        final int page;
        String key;

        Line(String text, int page) {
            this.text = text;
            this.page = page;
        }
    }

    /** The lines of a document and its page count. */
    private static final class Document {
        final List<Line> lines = new ArrayList<>();
        int pages = 1;
    }

    // ---- paths ----

    /**
     * {"baseFile", "baseName", "compareFile", "compareName", "ignore": [codes], "supportEntity"} -> {"taskId"}.
     * The type of a file comes from its first bytes (PDF, docx); anything else is UTF-8 text.
     * supportEntity is accepted and changes nothing: the comparison is by lines.
     */
    static Object create(JSONObject request) throws AlgoException {
        final byte[] base = OcrReader.decodeBase64(request.get("baseFile"));
        final byte[] compare = OcrReader.decodeBase64(request.get("compareFile"));
        final Set<Integer> ignore = ignoreCodes(request.getJSONArray("ignore"));
        return AlgoTask.start(TASKS, () -> compare(read(base, "base", ignore), read(compare, "compare", ignore)));
    }

    /**
     * {"taskId"} -> {"taskId", "status", "progress", "result" (null until success), "errorMessage" ("" unless failed)}.
     */
    static Object query(JSONObject request) throws AlgoException {
        return toJson(AlgoTask.find(TASKS, request));
    }

    /** {"taskId"} -> the task, now with status "cancel" when it was running (a finished task keeps its status). */
    static Object cancel(JSONObject request) throws AlgoException {
        AlgoTask task = AlgoTask.find(TASKS, request);
        task.cancel();
        return toJson(task);
    }

    private static JSONObject toJson(AlgoTask task) {
        String status = task.status;
        JSONObject json = new JSONObject(true);
        json.put("taskId", task.id);
        json.put("status", status);
        json.put("progress", "success".equals(status) ? 100 : 0);
        json.put("result", "success".equals(status) ? task.result : null);
        json.put("errorMessage", task.error);
        return json;
    }

    /** The codes of the plan's ignore options, sent as an array of numeric strings (empty ones skipped). */
    private static Set<Integer> ignoreCodes(JSONArray values) {
        Set<Integer> codes = new HashSet<>();
        for (int i = 0; i < values.size(); i++) {
            if (!values.getString(i).trim().isEmpty()) {
                codes.add(Integer.parseInt(values.getString(i).trim()));
            }
        }
        return codes;
    }

    // ---- the comparison ----

    private static JSONObject compare(Document base, Document compare) {
        List<String> baseKeys = keys(base.lines), compareKeys = keys(compare.lines);
        JSONArray differences = new JSONArray();
        int changedLines = 0;
        for (AbstractDelta<String> delta : DiffUtils.diff(baseKeys, compareKeys).getDeltas()) {
            Chunk<String> source = delta.getSource(), target = delta.getTarget();
            int s = source.getPosition(), t = target.getPosition();
            int sn = source.size(), tn = target.size();
            changedLines += Math.max(sn, tn);
            if (delta.getType() == DeltaType.CHANGE) {
                int pairs = Math.min(sn, tn);
                for (int i = 0; i < pairs; i++) {
                    differences.add(difference("change", base, s + i, 1, compare, t + i, 1));
                }
                if (sn > pairs) {
                    differences.add(difference("delete", base, s + pairs, sn - pairs, compare, t + tn, 0));
                }
                if (tn > pairs) {
                    differences.add(difference("add", base, s + sn, 0, compare, t + pairs, tn - pairs));
                }
            } else if (delta.getType() == DeltaType.DELETE) {
                differences.add(difference("delete", base, s, sn, compare, t, 0));
            } else if (delta.getType() == DeltaType.INSERT) {
                differences.add(difference("add", base, s, 0, compare, t, tn));
            }
        }
        double rate = base.lines.isEmpty() ? (compare.lines.isEmpty() ? 0 : 100)
                : Math.min(100.0, 100.0 * changedLines / base.lines.size());
        JSONObject result = new JSONObject(true);
        result.put("differences", differences);
        result.put("difNumber", differences.size());
        result.put("totalPage", base.pages);
        result.put("variationRate", String.format(Locale.ROOT, "%.2f%%", rate));
        result.put("baseLines", base.lines.size());
        result.put("compareLines", compare.lines.size());
        return result;
    }

    /**
     * One difference over count lines from index of each side. A side with no line (count 0) has an empty text,
     * line -1 and, as page, the page where the other side's lines would go: the page of the line before, else of
     * the first line, else 1.
     */
    private static JSONObject difference(String type, Document base, int baseIndex, int baseCount,
            Document compare, int compareIndex, int compareCount) {
        JSONObject json = new JSONObject(true);
        json.put("type", type);
        json.put("baseText", text(base, baseIndex, baseCount));
        json.put("compareText", text(compare, compareIndex, compareCount));
        json.put("basePage", page(base, baseIndex, baseCount));
        json.put("comparePage", page(compare, compareIndex, compareCount));
        json.put("baseLine", baseCount == 0 ? -1 : baseIndex + 1);
        json.put("compareLine", compareCount == 0 ? -1 : compareIndex + 1);
        return json;
    }

    private static String text(Document doc, int index, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = index; i < index + count; i++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(doc.lines.get(i).text);
        }
        return sb.toString();
    }

    private static int page(Document doc, int index, int count) {
        if (count == 0 && index > 0) {
            index--;
        }
        return index < doc.lines.size() ? doc.lines.get(index).page : 1;
    }

    private static List<String> keys(List<Line> lines) {
        List<String> keys = new ArrayList<>();
        for (Line line : lines) {
            keys.add(line.key);
        }
        return keys;
    }

    // ---- reading the documents ----

    private static Document read(byte[] bytes, String side, Set<Integer> ignore) throws AlgoException {
        List<List<String>> pages;
        boolean pdf = false;
        if (startsWith(bytes, '%', 'P', 'D', 'F')) {
            pages = readPdf(bytes, side);
            pdf = true;
        } else if (startsWith(bytes, 'P', 'K', 3, 4)) {
            pages = readDocx(bytes, side);
        } else {
            pages = new ArrayList<>();
            pages.add(splitLines(new String(bytes, StandardCharsets.UTF_8)));
        }
        if (pdf) {
            dropHeadersAndFooters(pages, ignore.contains(IGNORE_HEADER), ignore.contains(IGNORE_FOOTER));
        }
        boolean loose = ignore.contains(IGNORE_PUNCTUATION);
        Document doc = new Document();
        doc.pages = Math.max(1, pages.size());
        for (int p = 0; p < pages.size(); p++) {
            for (String text : pages.get(p)) {
                Line line = new Line(text, p + 1);
                line.key = loose ? SPACE_AND_PUNCTUATION.matcher(text).replaceAll("") : text;
                if (!line.key.isEmpty()) {
                    doc.lines.add(line);
                }
            }
        }
        return doc;
    }

    private static boolean startsWith(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((bytes[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** The trimmed non-empty lines of each page. */
    private static List<List<String>> readPdf(byte[] bytes, String side) throws AlgoException {
        try (PDDocument doc = PDDocument.load(bytes)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            List<List<String>> pages = new ArrayList<>();
            for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                pages.add(splitLines(stripper.getText(doc)));
            }
            return pages;
        } catch (IOException e) {
            throw AlgoException.badInput("the " + side + " file is not a readable PDF");
        }
    }

    /** Paragraphs and table rows (cells joined by a tab) in body order, as one page. */
    private static List<List<String>> readDocx(byte[] bytes, String side) throws AlgoException {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            List<String> lines = new ArrayList<>();
            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    lines.addAll(splitLines(((XWPFParagraph) element).getText()));
                } else if (element instanceof XWPFTable) {
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        StringBuilder sb = new StringBuilder();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            if (sb.length() > 0) {
                                sb.append('\t');
                            }
                            sb.append(cell.getText().replaceAll("\\s*[\r\n]+\\s*", " ").trim());
                        }
                        lines.addAll(splitLines(sb.toString()));
                    }
                }
            }
            List<List<String>> pages = new ArrayList<>();
            pages.add(lines);
            return pages;
        } catch (IOException | RuntimeException e) {
            throw AlgoException.badInput("the " + side + " file is not a readable docx");
        }
    }

    private static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r\n|[\r\n\f\u2028\u2029]")) {
            String trimmed = line.replace('\u00A0', ' ').trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    /**
     * Code 2: the first line of a page is a header when the same line (digits aside) opens at least two pages and
     * at least half of them. Code 1: the last line of a page is a footer when it looks like a page number, or
     * when it closes at least two pages and half of them in the same way.
     */
    private static void dropHeadersAndFooters(List<List<String>> pages, boolean headers, boolean footers) {
        Map<String, Integer> firsts = new HashMap<>(), lasts = new HashMap<>();
        int withText = 0;
        for (List<String> page : pages) {
            if (!page.isEmpty()) {
                withText++;
                firsts.merge(shape(page.get(0)), 1, Integer::sum);
                lasts.merge(shape(page.get(page.size() - 1)), 1, Integer::sum);
            }
        }
        for (List<String> page : pages) {
            if (footers && !page.isEmpty()) {
                String last = page.get(page.size() - 1);
                if (PAGE_NUMBER.matcher(last.replaceAll("[\\s\\p{Z},，]+", "")).matches()
                        || repeated(lasts.get(shape(last)), withText)) {
                    page.remove(page.size() - 1);
                }
            }
            if (headers && !page.isEmpty() && repeated(firsts.get(shape(page.get(0))), withText)) {
                page.remove(0);
            }
        }
    }

    private static boolean repeated(Integer count, int pages) {
        return count != null && count >= 2 && count * 2 >= pages;
    }

    /** A line with its spaces removed and its digits made alike, so "Page 1" and "Page 2" have one shape. */
    private static String shape(String line) {
        return line.replaceAll("[\\s\\p{Z}]+", "").replaceAll("\\d+", "#");
    }
}
