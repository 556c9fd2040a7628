/*
 * Algorithm-server replacement: reads the text lines of a document with their boxes. Images go through the
 * tesseract command (chi_sim+eng, page segmentation 6, TSV output; large text is read again shrunk). PDFs give
 * the text of page 1 with PDFBox or, when page 1 has no text (a scan), the OCR of page 1 rendered at 200 dpi.
 * Boxes are in pixels for images and in PDF points (origin top-left) for PDFs. readPdfPages gives the lines
 * of any pages of a PDF, page by page.
 */
package algo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import com.alibaba.fastjson.JSONObject;

final class OcrReader {

    /** The tesseract command; -Dcvp.algo.tesseract=/path/to/tesseract overrides it. */
    private static final String TESSERACT = System.getProperty("cvp.algo.tesseract", "tesseract");
    private static final String LANGUAGES = "chi_sim+eng";
    /** Page segmentation mode 6: one uniform block of text; keeps "label: value" of a form row on one line. */
    private static final String PAGE_SEGMENTATION = "6";
    /** Text lines higher than this (pixels) are read again shrunk to TARGET_TEXT: tesseract reads them better. */
    private static final int LARGE_TEXT = 36;
    private static final int TARGET_TEXT = 28;
    private static final long TIMEOUT_SECONDS = 120;
    private static final int SCAN_DPI = 200;

    /** A word (or a run of characters without space) with its box. */
    static final class Word {
        final String text;
        final int x, y, width, height;

        Word(String text, int x, int y, int width, int height) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean centreInside(int ax, int ay, int aw, int ah) {
            double cx = x + width / 2.0, cy = y + height / 2.0;
            return cx >= ax && cx < ax + aw && cy >= ay && cy < ay + ah;
        }
    }

    /** A text line: its words in reading order, their joined text and the box around them. */
    static final class Line {
        final List<Word> words;
        final String text;
        final int x, y, width, height;

        Line(List<Word> words) {
            this.words = words;
            this.text = join(words);
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (Word w : words) {
                left = Math.min(left, w.x);
                top = Math.min(top, w.y);
                right = Math.max(right, w.x + w.width);
                bottom = Math.max(bottom, w.y + w.height);
            }
            this.x = left;
            this.y = top;
            this.width = right - left;
            this.height = bottom - top;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject(true);
            json.put("text", text);
            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
            return json;
        }
    }

    private OcrReader() {
    }

    /** Decodes base64 (a "data:...;base64," prefix and white space are allowed). */
    static byte[] decodeBase64(Object value) throws AlgoException {
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw AlgoException.badInput("the image (base64) is missing");
        }
        String text = (String) value;
        int comma = text.indexOf(',');
        if (text.startsWith("data:") && comma > 0) {
            text = text.substring(comma + 1);
        }
        text = text.replaceAll("\\s+", "");
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw AlgoException.badInput("the image is not valid base64");
        }
    }

    /** The text lines of the document (an image, or page 1 of a PDF) in reading order. */
    static List<Line> read(byte[] bytes) throws AlgoException {
        if (bytes.length >= 4 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F') {
            return readPdf(bytes);
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            image = null;
        }
        if (image == null) {
            throw AlgoException.badInput("the file is neither an image nor a PDF");
        }
        return ocr(image, 1.0);
    }

    /** Joins words: no space next to a CJK character or a colon, one space otherwise. */
    static String join(List<Word> words) {
        StringBuilder sb = new StringBuilder();
        for (Word w : words) {
            String t = w.text.trim();
            if (t.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                int before = sb.codePointBefore(sb.length());
                int after = t.codePointAt(0);
                if (!isCjk(before) && !isCjk(after) && !isColon(before) && !isColon(after)) {
                    sb.append(' ');
                }
            }
            sb.append(t);
        }
        return sb.toString();
    }

    static boolean isColon(int c) {
        return c == ':' || c == '：';
    }

    private static boolean isCjk(int c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
            return true;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS;
    }

    // ---- images: tesseract ----

    /** OCRs the image; box coordinates are multiplied by scale. */
    private static List<Line> ocr(BufferedImage image, double scale) throws AlgoException {
        // Flatten onto white (transparent images would otherwise read as black).
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        String tsv = tesseract(rgb);
        int lineHeight = medianLineHeight(tsv);
        if (lineHeight <= LARGE_TEXT) {
            return parseTsv(tsv, scale);
        }
        // Tesseract misreads large text (e.g. 40px Chinese); read it again shrunk to about TARGET_TEXT px high.
        double factor = (double) TARGET_TEXT / lineHeight;
        int width = Math.max(1, (int) Math.round(rgb.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(rgb.getHeight() * factor));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(rgb, 0, 0, width, height, null);
        g.dispose();
        return parseTsv(tesseract(small), scale * rgb.getWidth() / width);
    }

    /** Runs tesseract on the image and returns its TSV output. */
    private static String tesseract(BufferedImage image) throws AlgoException {
        Path png = null, out = null, err = null;
        try {
            png = Files.createTempFile("algo-ocr-", ".png");
            out = Files.createTempFile("algo-ocr-", ".tsv");
            err = Files.createTempFile("algo-ocr-", ".log");
            ImageIO.write(image, "png", png.toFile());
            ProcessBuilder pb = new ProcessBuilder(TESSERACT, png.toString(), "stdout", "-l", LANGUAGES,
                    "--psm", PAGE_SEGMENTATION, "tsv");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            pb.redirectOutput(out.toFile());
            pb.redirectError(err.toFile());
            Process process;
            try {
                process = pb.start();
            } catch (IOException e) {
                throw AlgoException.badInput("OCR is not available (the tesseract command could not run)");
            }
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw AlgoException.badInput("OCR took too long");
            }
            if (process.exitValue() != 0) {
                throw AlgoException.badInput("OCR failed (tesseract exit code " + process.exitValue() + ")");
            }
            return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw AlgoException.badInput("OCR failed (" + e.getMessage() + ")");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw AlgoException.badInput("OCR was interrupted");
        } finally {
            delete(png);
            delete(out);
            delete(err);
        }
    }

    /** The median height of the text lines (TSV level 4 rows), 0 when there is none. */
    private static int medianLineHeight(String tsv) {
        List<Integer> heights = new ArrayList<>();
        for (String row : tsv.split("\r?\n")) {
            String[] c = row.split("\t", -1);
            if (c.length >= 12 && "4".equals(c[0])) {
                try {
                    heights.add(Integer.parseInt(c[9]));
                } catch (NumberFormatException e) {
                    // not a line row
                }
            }
        }
        Collections.sort(heights);
        return heights.isEmpty() ? 0 : heights.get(heights.size() / 2);
    }

    /** TSV columns: level page block par line word left top width height conf text; level 5 rows are words. */
    private static List<Line> parseTsv(String tsv, double scale) {
        Map<String, List<Word>> byLine = new LinkedHashMap<>();
        for (String row : tsv.split("\r?\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) {
                continue;
            }
            try {
                Word w = new Word(c[11].trim(), (int) Math.round(Integer.parseInt(c[6]) * scale),
                        (int) Math.round(Integer.parseInt(c[7]) * scale), (int) Math.round(Integer.parseInt(c[8]) * scale),
                        (int) Math.round(Integer.parseInt(c[9]) * scale));
                byLine.computeIfAbsent(c[1] + "/" + c[2] + "/" + c[3] + "/" + c[4], k -> new ArrayList<>()).add(w);
            } catch (NumberFormatException e) {
                // not a word row
            }
        }
        List<Line> lines = new ArrayList<>();
        for (List<Word> words : byLine.values()) {
            lines.add(new Line(words));
        }
        return lines;
    }

    private static void delete(Path path) {
        if (path != null) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                path.toFile().deleteOnExit();
            }
        }
    }

    // ---- PDFs: PDFBox ----

    private static List<Line> readPdf(byte[] bytes) throws AlgoException {
        try (PDDocument doc = PDDocument.load(bytes)) {
            if (doc.getNumberOfPages() == 0) {
                throw AlgoException.badInput("the PDF has no page");
            }
            LineCollector collector = new LineCollector();
            collector.setSortByPosition(true);
            collector.setStartPage(1);
            collector.setEndPage(1);
            collector.writeText(doc, new StringWriter());
            if (!collector.lines.isEmpty()) {
                return collector.lines;
            }
            // No text on page 1: a scan; OCR it rendered at SCAN_DPI, boxes back in points.
            BufferedImage page = new PDFRenderer(doc).renderImageWithDPI(0, SCAN_DPI, ImageType.RGB);
            return ocr(page, 72.0 / SCAN_DPI);
        } catch (IOException e) {
            throw AlgoException.badInput("the file is not a readable PDF");
        }
    }

    /** The number of pages of a PDF. */
    static int pdfPageCount(byte[] bytes) throws AlgoException {
        try (PDDocument doc = PDDocument.load(bytes)) {
            return doc.getNumberOfPages();
        } catch (IOException e) {
            throw AlgoException.badInput("the file is not a readable PDF");
        }
    }

    /**
     * The text lines of each given page (1-based) of a PDF, keyed by page number in the order given. A page
     * without text (a scan) is rendered at SCAN_DPI and OCR'd, boxes back in points.
     */
    static Map<Integer, List<Line>> readPdfPages(byte[] bytes, List<Integer> pages) throws AlgoException {
        try (PDDocument doc = PDDocument.load(bytes)) {
            Map<Integer, List<Line>> result = new LinkedHashMap<>();
            PDFRenderer renderer = null;
            for (int page : pages) {
                if (page < 1 || page > doc.getNumberOfPages()) {
                    throw AlgoException.badInput("the PDF has no page " + page);
                }
                LineCollector collector = new LineCollector();
                collector.setSortByPosition(true);
                collector.setStartPage(page);
                collector.setEndPage(page);
                collector.writeText(doc, new StringWriter());
                List<Line> lines = collector.lines;
                if (lines.isEmpty()) {
                    if (renderer == null) {
                        renderer = new PDFRenderer(doc);
                    }
                    lines = ocr(renderer.renderImageWithDPI(page - 1, SCAN_DPI, ImageType.RGB), 72.0 / SCAN_DPI);
                }
                result.put(page, lines);
            }
            return result;
        } catch (IOException e) {
            throw AlgoException.badInput("the file is not a readable PDF");
        }
    }

    /** Collects page text as lines of words with boxes (PDF points, origin top-left). */
    private static final class LineCollector extends PDFTextStripper {
        final List<Line> lines = new ArrayList<>();
        private List<Word> current = new ArrayList<>();

        LineCollector() throws IOException {
        }

        @Override
        protected void writeString(String text, List<TextPosition> positions) {
            if (text.trim().isEmpty() || positions.isEmpty()) {
                return;
            }
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (TextPosition p : positions) {
                left = Math.min(left, p.getXDirAdj());
                right = Math.max(right, p.getXDirAdj() + p.getWidthDirAdj());
                top = Math.min(top, p.getYDirAdj() - p.getHeightDir());
                bottom = Math.max(bottom, p.getYDirAdj());
            }
            int x = Math.round(left), y = Math.round(top);
            current.add(new Word(text.trim(), x, y, Math.round(right) - x, Math.round(bottom) - y));
        }

        @Override
        protected void writeLineSeparator() {
            endLine();
        }

        @Override
        protected void endPage(PDPage page) throws IOException {
            endLine();
            super.endPage(page);
        }

        private void endLine() {
            if (!current.isEmpty()) {
                lines.add(new Line(current));
                current = new ArrayList<>();
            }
        }
    }
}
