/*
 * Algorithm-server replacement: the complex-document parsing and information-extraction paths of the stand-in
 * algorithm server. Both run as tasks on background daemon threads, polled by task id.
 * A document (PDF, png/jpg, docx, xlsx/xls) is read into pages of layout blocks: PDF pages with PDFBox (a page
 * without text is OCR'd), images with OcrReader, docx with POI XWPF (paragraphs as lines, tables as tables, one
 * page), spreadsheets with POI (each sheet's used rows as one table, one page per sheet). Lines are grouped into
 * blocks by vertical gaps; a run of lines split into cells by wide gaps is a table. Information extraction is a plain stand-in for the model: a field's value is
 * the text after its name, a table's rows are the lines under the line holding its column names.
 */
package algo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class DocHandlers {

    private static final Map<String, AlgoTask> PARSE_TASKS = new ConcurrentHashMap<>();
    private static final Map<String, AlgoTask> IE_TASKS = new ConcurrentHashMap<>();

    /** Two words further apart than this many line heights are in different cells. */
    private static final double CELL_GAP = 0.9;
    /** Cells inside a text: separated by a tab or two spaces or more. */
    private static final Pattern CELL_SEPARATOR = Pattern.compile("\\t|\\s{2,}");
    /** Documents without positions (docx, spreadsheets) get the boxes of a plain flow: one row per line, in points. */
    private static final int FLOW_LEFT = 72, FLOW_TOP = 72, FLOW_WIDTH = 451, FLOW_ROW = 20, FLOW_TEXT = 14;

    private DocHandlers() {
    }

    static void registerAll() {
        AlgoServer.register("/docparse/task/create", DocHandlers::createParseTask);
        AlgoServer.register("/docparse/task/query", request -> snapshot(AlgoTask.find(PARSE_TASKS, request)));
        AlgoServer.register("/docparse/pages", DocHandlers::pageCount);
        AlgoServer.register("/ie/task/create", DocHandlers::createIeTask);
        AlgoServer.register("/ie/task/query", request -> snapshot(AlgoTask.find(IE_TASKS, request)));
        AlgoServer.register("/ie/task/cancel", DocHandlers::cancelIeTask);
    }

    // ---- handlers ----

    /** {"file", "fileName", "pages", "version", "extractTable", "extractImage"} -> {"taskId"}. */
    static Object createParseTask(JSONObject request) throws AlgoException {
        byte[] bytes = OcrReader.decodeBase64(request.get("file"));
        String fileName = request.getString("fileName");
        List<Integer> pages = requestedPages(request);
        String v = "v2".equals(request.getString("version")) ? "v2" : "v1";
        boolean extractTable = Boolean.TRUE.equals(request.getBoolean("extractTable"));
        return AlgoTask.start(PARSE_TASKS, () -> parseObject(read(bytes, fileName, pages), v, extractTable));
    }

    /** {"file", "fileName"} -> {"pageNum": pages of the document}. */
    static Object pageCount(JSONObject request) throws AlgoException {
        byte[] bytes = OcrReader.decodeBase64(request.get("file"));
        String kind = kind(request.getString("fileName"));
        int count;
        if ("pdf".equals(kind)) {
            count = OcrReader.pdfPageCount(bytes);
        } else if ("image".equals(kind)) {
            count = 1;
        } else if ("docx".equals(kind)) {
            count = readDocx(bytes, null).pageCount;
        } else {
            try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
                count = workbook.getNumberOfSheets();
            } catch (IOException | RuntimeException e) {
                throw AlgoException.badInput("the file is not a readable spreadsheet");
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("pageNum", count);
        return data;
    }

    /** {"file", "fileName", "pages", "fields": [{"key", "name"}], "tables": [{"key", "name", "columns"}]} -> {"taskId"}. */
    static Object createIeTask(JSONObject request) throws AlgoException {
        byte[] bytes = OcrReader.decodeBase64(request.get("file"));
        String fileName = request.getString("fileName");
        List<Integer> pages = requestedPages(request);
        JSONArray fields = request.getJSONArray("fields"), tables = request.getJSONArray("tables");
        return AlgoTask.start(IE_TASKS, () -> {
            JSONObject data = new JSONObject(true);
            data.put("result", extract(read(bytes, fileName, pages), fields == null ? new JSONArray() : fields,
                    tables == null ? new JSONArray() : tables));
            return data;
        });
    }

    /** {"taskId"} -> {"taskId", "status"}: "cancel" when it was running; a finished task keeps its status. */
    static Object cancelIeTask(JSONObject request) throws AlgoException {
        AlgoTask task = AlgoTask.find(IE_TASKS, request);
        task.cancel();
        JSONObject data = new JSONObject(true);
        data.put("taskId", task.id);
        data.put("status", task.status);
        return data;
    }

    /** {"taskId", "status", "progress"} and, on success, the result's keys. */
    private static JSONObject snapshot(AlgoTask task) {
        String status = task.status;
        JSONObject data = new JSONObject(true);
        data.put("taskId", task.id);
        data.put("status", status);
        data.put("progress", "running".equals(status) ? "running" : "success".equals(status) ? "done"
                : "cancel".equals(status) ? "cancelled" : task.error);
        if ("success".equals(status)) {
            data.putAll(task.result);
        }
        return data;
    }

    /** 1-based page numbers, or null for all pages (absent, null or empty). */
    private static List<Integer> requestedPages(JSONObject request) {
        JSONArray pages = request.getJSONArray("pages");
        return pages == null || pages.isEmpty() ? null : pages.toJavaList(Integer.class);
    }

    // ---- the document model ----

    /** A cell of a line; x0/x1 are -1 when the document has no positions. */
    static final class DocCell {
        final String text;
        final int x0, x1;

        DocCell(String text, int x0, int x1) {
            this.text = text;
            this.x0 = x0;
            this.x1 = x1;
        }
    }

    /** A line with its cells and box. */
    private static final class DocRow {
        final String text;
        final List<DocCell> cells;
        final int x, y, width, height;

        DocRow(String text, List<DocCell> cells, int x, int y, int width, int height) {
            this.text = text;
            this.cells = cells;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /** A layout block: "text" (rows), or "table" (rows for the box, grid for the cells). */
    private static final class Block {
        final String type;
        final List<DocRow> rows;
        final List<List<String>> grid;
        final int left, top, right, bottom;

        Block(String type, List<DocRow> rows, List<List<String>> grid) {
            this.type = type;
            this.rows = rows;
            this.grid = grid;
            int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
            for (DocRow row : rows) {
                l = Math.min(l, row.x);
                t = Math.min(t, row.y);
                r = Math.max(r, row.x + row.width);
                b = Math.max(b, row.y + row.height);
            }
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }

    private static final class Page {
        final int number;
        final List<Block> blocks;

        Page(int number, List<Block> blocks) {
            this.number = number;
            this.blocks = blocks;
        }
    }

    private static final class Document {
        final int pageCount;
        final boolean spreadsheet;
        final List<Page> pages = new ArrayList<>();

        Document(int pageCount, boolean spreadsheet) {
            this.pageCount = pageCount;
            this.spreadsheet = spreadsheet;
        }
    }

    // ---- reading ----

    private static Document read(byte[] bytes, String fileName, List<Integer> requested) throws AlgoException {
        String kind = kind(fileName);
        if ("pdf".equals(kind)) {
            int count = OcrReader.pdfPageCount(bytes);
            Document doc = new Document(count, false);
            for (Map.Entry<Integer, List<OcrReader.Line>> page
                    : OcrReader.readPdfPages(bytes, select(requested, count)).entrySet()) {
                doc.pages.add(new Page(page.getKey(), layout(page.getValue())));
            }
            return doc;
        }
        if ("image".equals(kind)) {
            select(requested, 1);
            Document doc = new Document(1, false);
            doc.pages.add(new Page(1, layout(OcrReader.read(bytes))));
            return doc;
        }
        if ("docx".equals(kind)) {
            return readDocx(bytes, requested);
        }
        return readSheets(bytes, requested);
    }

    /** "pdf", "image", "docx" or "sheet", from the file name's extension. */
    private static String kind(String fileName) throws AlgoException {
        String name = fileName == null ? "" : fileName.trim();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "pdf":
                return "pdf";
            case "png":
            case "jpg":
            case "jpeg":
                return "image";
            case "docx":
                return "docx";
            case "xlsx":
            case "xls":
                return "sheet";
            default:
                throw AlgoException.badInput("unsupported file type" + (extension.isEmpty() ? "" : " ." + extension)
                        + " (supported: pdf, png, jpg, docx, xlsx)");
        }
    }

    /** The requested pages that the document has, sorted without duplicates; all pages when none is requested. */
    private static List<Integer> select(List<Integer> requested, int count) throws AlgoException {
        TreeSet<Integer> pages = new TreeSet<>();
        for (int page = 1; page <= count; page++) {
            if (requested == null || requested.contains(page)) {
                pages.add(page);
            }
        }
        if (pages.isEmpty()) {
            throw AlgoException.badInput(count == 0 ? "the document has no page"
                    : "none of the requested pages is in the document (" + count + " page(s))");
        }
        return new ArrayList<>(pages);
    }

    /** Rows of a plain flow layout, for documents without positions. */
    private static final class Flow {
        private int y = FLOW_TOP;

        DocRow row(String text, List<DocCell> cells) {
            DocRow row = new DocRow(text, cells, FLOW_LEFT, y, FLOW_WIDTH, FLOW_TEXT);
            y += FLOW_ROW;
            return row;
        }

        void skip() {
            y += FLOW_ROW;
        }
    }

    /** Paragraphs as lines (an empty paragraph ends a text block), tables as tables. */
    private static Document readDocx(byte[] bytes, List<Integer> requested) throws AlgoException {
        select(requested, 1);
        Document doc = new Document(1, false);
        List<Block> blocks = new ArrayList<>();
        try (XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(bytes))) {
            Flow flow = new Flow();
            List<DocRow> run = new ArrayList<>();
            for (IBodyElement element : docx.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) element;
                    String text = paragraph.getText() == null ? "" : paragraph.getText().trim();
                    if (text.isEmpty()) {
                        addText(run, blocks);
                        flow.skip();
                    } else {
                        run.add(flow.row(text, textCells(text)));
                    }
                } else if (element instanceof XWPFTable) {
                    addText(run, blocks);
                    List<List<String>> grid = new ArrayList<>();
                    List<DocRow> rows = new ArrayList<>();
                    for (XWPFTableRow tableRow : ((XWPFTable) element).getRows()) {
                        List<String> cells = new ArrayList<>();
                        List<DocCell> docCells = new ArrayList<>();
                        for (XWPFTableCell cell : tableRow.getTableCells()) {
                            String text = cell.getText() == null ? "" : cell.getText().replaceAll("\\s+", " ").trim();
                            cells.add(text);
                            docCells.add(new DocCell(text, -1, -1));
                        }
                        grid.add(cells);
                        rows.add(flow.row(joinCells(cells), docCells));
                    }
                    if (!rows.isEmpty()) {
                        blocks.add(new Block("table", rows, pad(grid)));
                    }
                }
            }
            addText(run, blocks);
        } catch (IOException | RuntimeException e) {
            throw AlgoException.badInput("the file is not a readable docx document");
        }
        doc.pages.add(new Page(1, blocks));
        return doc;
    }

    /** Each sheet is a page holding one table of its non-empty rows. */
    private static Document readSheets(byte[] bytes, List<Integer> requested) throws AlgoException {
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
            Document doc = new Document(workbook.getNumberOfSheets(), true);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int number : select(requested, workbook.getNumberOfSheets())) {
                Sheet sheet = workbook.getSheetAt(number - 1);
                Flow flow = new Flow();
                List<List<String>> grid = new ArrayList<>();
                List<DocRow> rows = new ArrayList<>();
                for (org.apache.poi.ss.usermodel.Row sheetRow : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < sheetRow.getLastCellNum(); c++) {
                        org.apache.poi.ss.usermodel.Cell cell = sheetRow.getCell(c);
                        String text = cell == null ? "" : formatter.formatCellValue(cell, evaluator);
                        cells.add(text.replaceAll("\\s+", " ").trim());
                    }
                    while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
                        cells.remove(cells.size() - 1);
                    }
                    if (cells.isEmpty()) {
                        continue;
                    }
                    List<DocCell> docCells = new ArrayList<>();
                    for (String text : cells) {
                        docCells.add(new DocCell(text, -1, -1));
                    }
                    grid.add(cells);
                    rows.add(flow.row(joinCells(cells), docCells));
                }
                List<Block> blocks = new ArrayList<>();
                if (!rows.isEmpty()) {
                    blocks.add(new Block("table", rows, pad(grid)));
                }
                doc.pages.add(new Page(number, blocks));
            }
            return doc;
        } catch (IOException | RuntimeException e) {
            throw AlgoException.badInput("the file is not a readable spreadsheet");
        }
    }

    // ---- layout of positioned lines (PDF, OCR) ----

    /** Groups the lines of a page into blocks: tables (runs of lines with 2+ cells) and text. */
    private static List<Block> layout(List<OcrReader.Line> lines) {
        List<DocRow> rows = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        for (OcrReader.Line line : lines) {
            if (!line.text.trim().isEmpty()) {
                rows.add(new DocRow(line.text.trim(), cells(line), line.x, line.y, line.width, line.height));
                heights.add(line.height);
            }
        }
        Collections.sort(heights);
        double median = heights.isEmpty() ? 1 : Math.max(1, heights.get(heights.size() / 2));
        // Line boxes differ (PDF glyph heights are about 0.6 em, OCR boxes about 1 em): the gap between lines of
        // a paragraph on this page (the lower quartile of the gaps) counts too.
        List<Integer> gaps = new ArrayList<>();
        for (int k = 1; k < rows.size(); k++) {
            if (gap(rows.get(k - 1), rows.get(k)) > 0) {
                gaps.add(gap(rows.get(k - 1), rows.get(k)));
            }
        }
        Collections.sort(gaps);
        double typicalGap = gaps.isEmpty() ? 0 : gaps.get(gaps.size() / 4);
        double textGap = Math.max(median, 1.4 * typicalGap), tableGap = 2 * Math.max(median, typicalGap);
        List<Block> blocks = new ArrayList<>();
        List<DocRow> run = new ArrayList<>();
        int i = 0;
        while (i < rows.size()) {
            int j = i;
            while (j + 1 < rows.size() && rows.get(i).cells.size() >= 2 && rows.get(j + 1).cells.size() >= 2
                    && gap(rows.get(j), rows.get(j + 1)) <= tableGap) {
                j++;
            }
            if (j > i) {
                addText(run, blocks);
                blocks.add(table(rows.subList(i, j + 1)));
                i = j + 1;
                continue;
            }
            DocRow row = rows.get(i);
            if (!run.isEmpty()) {
                DocRow last = run.get(run.size() - 1);
                if (gap(last, row) > Math.max(textGap, Math.max(1, Math.min(last.height, row.height)))) {
                    addText(run, blocks);
                }
            }
            run.add(row);
            i++;
        }
        addText(run, blocks);
        return blocks;
    }

    private static int gap(DocRow above, DocRow below) {
        return below.y - (above.y + above.height);
    }

    private static void addText(List<DocRow> run, List<Block> blocks) {
        if (!run.isEmpty()) {
            blocks.add(new Block("text", new ArrayList<>(run), null));
            run.clear();
        }
    }

    /** A table of positioned rows: columns are the cells of its widest row; other cells go to the best overlap. */
    private static Block table(List<DocRow> rows) {
        DocRow widest = rows.get(0);
        for (DocRow row : rows) {
            if (row.cells.size() > widest.cells.size()) {
                widest = row;
            }
        }
        List<DocCell> columns = widest.cells;
        List<List<String>> grid = new ArrayList<>();
        for (DocRow row : rows) {
            String[] cells = new String[columns.size()];
            Arrays.fill(cells, "");
            for (int c = 0; c < row.cells.size(); c++) {
                DocCell cell = row.cells.get(c);
                int column = row == widest ? c : column(columns, cell);
                cells[column] = cells[column].isEmpty() ? cell.text : cells[column] + " " + cell.text;
            }
            grid.add(Arrays.asList(cells));
        }
        return new Block("table", new ArrayList<>(rows), grid);
    }

    private static int column(List<DocCell> columns, DocCell cell) {
        int best = 0;
        double bestScore = -Double.MAX_VALUE;
        for (int c = 0; c < columns.size(); c++) {
            DocCell column = columns.get(c);
            double overlap = Math.min(cell.x1, column.x1) - Math.max(cell.x0, column.x0);
            double score = overlap > 0 ? overlap : -Math.abs((cell.x0 + cell.x1) - (column.x0 + column.x1)) / 2.0;
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }

    /** Splits a positioned line into cells at wide gaps between words, then at tabs / 2+ spaces inside words. */
    static List<DocCell> cells(OcrReader.Line line) {
        List<DocCell> cells = new ArrayList<>();
        double gap = Math.max(1, line.height) * CELL_GAP;
        List<OcrReader.Word> current = new ArrayList<>();
        for (OcrReader.Word word : line.words) {
            if (!current.isEmpty()) {
                OcrReader.Word previous = current.get(current.size() - 1);
                if (word.x - (previous.x + previous.width) > gap) {
                    addCells(cells, current);
                    current = new ArrayList<>();
                }
            }
            current.add(word);
        }
        addCells(cells, current);
        return cells;
    }

    private static void addCells(List<DocCell> cells, List<OcrReader.Word> words) {
        String text = OcrReader.join(words);
        if (text.isEmpty()) {
            return;
        }
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
        for (OcrReader.Word word : words) {
            x0 = Math.min(x0, word.x);
            x1 = Math.max(x1, word.x + word.width);
        }
        int from = 0;
        for (String part : CELL_SEPARATOR.split(text)) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            int at = text.indexOf(part, from);
            from = at + part.length();
            // Boxes of parts of a word: shares of the word's box by character position.
            cells.add(new DocCell(part, x0 + (x1 - x0) * at / text.length(), x0 + (x1 - x0) * from / text.length()));
        }
    }

    private static List<DocCell> textCells(String text) {
        List<DocCell> cells = new ArrayList<>();
        for (String part : CELL_SEPARATOR.split(text)) {
            if (!part.trim().isEmpty()) {
                cells.add(new DocCell(part.trim(), -1, -1));
            }
        }
        return cells;
    }

    private static List<List<String>> pad(List<List<String>> grid) {
        int width = 0;
        for (List<String> row : grid) {
            width = Math.max(width, row.size());
        }
        List<List<String>> padded = new ArrayList<>();
        for (List<String> row : grid) {
            List<String> cells = new ArrayList<>(row);
            while (cells.size() < width) {
                cells.add("");
            }
            padded.add(cells);
        }
        return padded;
    }

    private static String joinCells(List<String> cells) {
        StringBuilder sb = new StringBuilder();
        for (String cell : cells) {
            if (!cell.isEmpty()) {
                sb.append(sb.length() > 0 ? "  " : "").append(cell);
            }
        }
        return sb.toString();
    }

    // ---- the parse object ----

    /**
     * v1: "layoutData" (one item per block, pageNum 0-based); v2: "vllmLayoutData" (one item per page, pageNum
     * 1-based). Spreadsheets always get "layoutData" too (their consumer reads the v1 shape under v2 as well).
     */
    private static JSONObject parseObject(Document doc, String version, boolean extractTable) {
        boolean v1 = "v1".equals(version);
        boolean markdown = extractTable || !v1 || doc.spreadsheet;
        JSONObject data = new JSONObject(true);
        if (v1 || doc.spreadsheet) {
            JSONArray layouts = new JSONArray();
            for (Page page : doc.pages) {
                for (Block block : page.blocks) {
                    JSONObject layout = new JSONObject(true);
                    layout.put("layoutType", block.type);
                    layout.put("text", text(block, markdown));
                    layout.put("images", new JSONArray());
                    JSONObject location = new JSONObject(true);
                    location.put("left_top", point(block.left, block.top));
                    location.put("right_bottom", point(block.right, block.bottom));
                    location.put("confidence", 1.0);
                    layout.put("layoutLocation", location);
                    layout.put("pageNum", page.number - 1);
                    layouts.add(layout);
                }
            }
            data.put("layoutData", layouts);
        }
        if (!v1) {
            JSONArray pages = new JSONArray();
            for (Page page : doc.pages) {
                JSONArray pageData = new JSONArray();
                for (Block block : page.blocks) {
                    JSONObject layout = new JSONObject(true);
                    layout.put("layoutType", block.type);
                    layout.put("layoutText", text(block, markdown));
                    JSONObject position = new JSONObject(true);
                    position.put("xmin", block.left);
                    position.put("ymin", block.top);
                    position.put("xmax", block.right);
                    position.put("ymax", block.bottom);
                    layout.put("layoutPosition", position);
                    pageData.add(layout);
                }
                JSONObject item = new JSONObject(true);
                item.put("pageNum", page.number);
                item.put("pageData", pageData);
                pages.add(item);
            }
            data.put("vllmLayoutData", pages);
        }
        data.put("images", new JSONArray());
        data.put("pageCount", doc.pageCount);
        return data;
    }

    private static JSONObject point(int x, int y) {
        JSONObject point = new JSONObject(true);
        point.put("x", x);
        point.put("y", y);
        return point;
    }

    /** Markdown: text lines one per line, a table as a markdown table (or tab-separated). */
    private static String text(Block block, boolean markdownTable) {
        StringBuilder sb = new StringBuilder();
        if ("table".equals(block.type)) {
            for (int r = 0; r < block.grid.size(); r++) {
                List<String> cells = block.grid.get(r);
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                if (!markdownTable) {
                    sb.append(String.join("\t", cells));
                    continue;
                }
                sb.append('|');
                for (String cell : cells) {
                    sb.append(' ').append(cell.replace("|", "\\|").replaceAll("\\s+", " ")).append(" |");
                }
                if (r == 0) {
                    sb.append("\n|");
                    for (int c = 0; c < cells.size(); c++) {
                        sb.append(" --- |");
                    }
                }
            }
            return sb.toString();
        }
        for (DocRow row : block.rows) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(row.text);
        }
        return sb.toString();
    }

    // ---- information extraction ----

    /** A line of the document for extraction: its text, its cells and the block it belongs to. */
    private static final class IeLine {
        final String text;
        final List<String> cells;
        final int block;
        final boolean lastOfBlock;

        IeLine(String text, List<String> cells, int block, boolean lastOfBlock) {
            this.text = text;
            this.cells = cells;
            this.block = block;
            this.lastOfBlock = lastOfBlock;
        }
    }

    private static List<IeLine> ieLines(Document doc) {
        List<IeLine> lines = new ArrayList<>();
        int blockIndex = 0;
        for (Page page : doc.pages) {
            for (Block block : page.blocks) {
                blockIndex++;
                if ("table".equals(block.type)) {
                    for (int r = 0; r < block.grid.size(); r++) {
                        List<String> cells = block.grid.get(r);
                        lines.add(new IeLine(joinCells(cells), cells, blockIndex, r == block.grid.size() - 1));
                    }
                } else {
                    for (int r = 0; r < block.rows.size(); r++) {
                        DocRow row = block.rows.get(r);
                        List<String> cells = new ArrayList<>();
                        for (DocCell cell : row.cells) {
                            cells.add(cell.text);
                        }
                        if (cells.isEmpty()) {
                            cells.add(row.text);
                        }
                        lines.add(new IeLine(row.text, cells, blockIndex, r == block.rows.size() - 1));
                    }
                }
            }
        }
        return lines;
    }

    /** {"fields": [{"key", "name", "value"}], "tables": [{"key", "name", "rows": [{column key: value}]}]}. */
    private static JSONObject extract(Document doc, JSONArray fields, JSONArray tables) {
        List<IeLine> lines = ieLines(doc);
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < fields.size(); i++) {
            labels.add(fields.getJSONObject(i).getString("name").trim());
        }
        JSONArray fieldResults = new JSONArray();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("name").trim();
            JSONObject result = new JSONObject(true);
            result.put("key", field.getString("key"));
            result.put("name", field.getString("name"));
            result.put("value", fieldValue(lines, name, labels));
            fieldResults.add(result);
        }
        JSONArray tableResults = new JSONArray();
        for (int i = 0; i < tables.size(); i++) {
            JSONObject table = tables.getJSONObject(i);
            JSONObject result = new JSONObject(true);
            result.put("key", table.getString("key"));
            result.put("name", table.getString("name"));
            result.put("rows", tableRows(lines, table.getJSONArray("columns") == null ? new JSONArray()
                    : table.getJSONArray("columns")));
            tableResults.add(result);
        }
        JSONObject data = new JSONObject(true);
        data.put("fields", fieldResults);
        data.put("tables", tableResults);
        return data;
    }

    /**
     * The text after the name (exact case first, then any case) in its cell, up to another requested label; when
     * the name ends its cell: the next cell unless that is another label, else (in a row of cells) the cell below,
     * else the next line.
     */
    private static String fieldValue(List<IeLine> lines, String name, Set<String> labels) {
        for (boolean ignoreCase : new boolean[] {false, true}) {
            for (int i = 0; i < lines.size(); i++) {
                IeLine line = lines.get(i);
                for (int k = 0; k < line.cells.size(); k++) {
                    String cell = line.cells.get(k);
                    int at = indexOf(cell, name, ignoreCase, 0);
                    if (at < 0) {
                        continue;
                    }
                    String rest = cutAtLabel(stripLead(cell.substring(at + name.length())), name, labels);
                    if (!rest.isEmpty()) {
                        return rest;
                    }
                    boolean hasNext = k + 1 < line.cells.size();
                    if (hasNext && !isLabel(stripLead(line.cells.get(k + 1)), name, labels)) {
                        return stripLead(line.cells.get(k + 1));
                    }
                    IeLine below = i + 1 < lines.size() ? lines.get(i + 1) : null;
                    if (line.cells.size() >= 2) {
                        // A header row of cells: the cell below.
                        if (below != null && below.block == line.block && k < below.cells.size()) {
                            return stripLead(below.cells.get(k));
                        }
                        continue;
                    }
                    return below == null ? "" : below.text.trim();
                }
            }
        }
        return "";
    }

    /** The first place of the name in the text where it is not part of a longer latin word or number. */
    private static int indexOf(String text, String name, boolean ignoreCase, int from) {
        if (name.isEmpty()) {
            return -1;
        }
        for (int at = from; at + name.length() <= text.length(); at++) {
            if (text.regionMatches(ignoreCase, at, name, 0, name.length())
                    && !(latin(name.charAt(0)) && at > 0 && latin(text.charAt(at - 1)))
                    && !(latin(name.charAt(name.length() - 1)) && at + name.length() < text.length()
                            && latin(text.charAt(at + name.length())))) {
                return at;
            }
        }
        return -1;
    }

    private static boolean latin(char c) {
        return Character.isDigit(c) || Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN;
    }

    private static String stripLead(String text) {
        int i = 0;
        while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || OcrReader.isColon(text.charAt(i)))) {
            i++;
        }
        return text.substring(i).trim();
    }

    /** Cuts a value where another requested label starts ("Alice Total: 100" -> "Alice"). */
    private static String cutAtLabel(String value, String name, Set<String> labels) {
        int end = value.length();
        for (String label : labels) {
            if (label.equalsIgnoreCase(name)) {
                continue;
            }
            int at = indexOf(value, label, false, 1);
            if (at > 0 && at < end) {
                end = at;
            }
        }
        return value.substring(0, end).replaceAll("[\\s,;，；]+$", "");
    }

    private static boolean isLabel(String text, String name, Set<String> labels) {
        for (String label : labels) {
            if (!label.equalsIgnoreCase(name) && indexOf(text, label, true, 0) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The header is the first line holding the most column names (at least half of them); rows are the following
     * lines of its block (or of the next block when the header ends its own), split into cells, until a blank or
     * a line that does not split into the header's cells.
     */
    private static JSONArray tableRows(List<IeLine> lines, JSONArray columns) {
        JSONArray rows = new JSONArray();
        int n = columns.size();
        if (n == 0) {
            return rows;
        }
        String[] names = new String[n];
        for (int c = 0; c < n; c++) {
            names[c] = columns.getJSONObject(c).getString("name").trim();
        }
        int header = -1, best = 0;
        for (int i = 0; i < lines.size() && best < n; i++) {
            int count = 0;
            for (String name : names) {
                if (indexOf(lines.get(i).text, name, true, 0) >= 0) {
                    count++;
                }
            }
            if (count > best) {
                best = count;
                header = i;
            }
        }
        if (header < 0 || best * 2 < n) {
            return rows;
        }
        IeLine head = lines.get(header);
        int[] index = new int[n];
        int width;
        if (head.cells.size() >= 2) {
            width = head.cells.size();
            for (int c = 0; c < n; c++) {
                index[c] = -1;
                for (int k = 0; k < head.cells.size() && index[c] < 0; k++) {
                    if (indexOf(head.cells.get(k), names[c], true, 0) >= 0) {
                        index[c] = k;
                    }
                }
            }
        } else {
            // One cell: the names' order in the text gives the columns.
            width = 0;
            for (int c = 0; c < n; c++) {
                int at = indexOf(head.text, names[c], true, 0);
                index[c] = -1;
                if (at >= 0) {
                    width++;
                    index[c] = 0;
                    for (String other : names) {
                        int otherAt = indexOf(head.text, other, true, 0);
                        if (otherAt >= 0 && otherAt < at) {
                            index[c]++;
                        }
                    }
                }
            }
        }
        int block = head.lastOfBlock && header + 1 < lines.size() ? lines.get(header + 1).block : head.block;
        for (int i = header + 1; i < lines.size() && lines.get(i).block == block; i++) {
            IeLine line = lines.get(i);
            List<String> cells = line.cells;
            if (cells.size() < 2 && width >= 2) {
                cells = Arrays.asList(line.text.trim().split("\\s+"));
                if (cells.size() != width) {
                    break;
                }
            }
            if (joinCells(cells).trim().isEmpty()) {
                break;
            }
            JSONObject row = new JSONObject(true);
            for (int c = 0; c < n; c++) {
                row.put(columns.getJSONObject(c).getString("key"),
                        index[c] >= 0 && index[c] < cells.size() ? cells.get(index[c]).trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }
}
