/*
 * Test helper that builds sample documents in memory. png draws each text line in black on a white
 * image, pdf writes each string array as one page of text in an embedded CJK font, and file saves
 * bytes under a given name in a fresh temp directory so a runner upload step can read them. The
 * png and pdf results are plain byte arrays, usually passed straight to file.
 */
package kd.ai.cvp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Test helper: documents made for the tests, a PNG of text lines drawn with the CJK font and a PDF of text pages.
 */
public final class TestFiles {
    /**
     * Fixed path of a TrueType collection; pdf throws an IOException when it cannot be read, while
     * png asks AWT for the font by family name instead and never reads this file.
     */
    private static final String CJK_FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

    private TestFiles() {
    }

    public static byte[] png(String... lines) throws IOException {
        // Height grows by 80 pixels a line: three lines give 100 + 240 = 340 pixels, which leaves
        // room below the last baseline at 250.
        BufferedImage image = new BufferedImage(1000, 100 + 80 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // Fills the background first, since a new TYPE_INT_RGB image starts black.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("WenQuanYi Zen Hei", Font.PLAIN, 44));
        for (int i = 0; i < lines.length; i++) {
            // Baselines start at y 90 and step 80 down, so each line sits in its own band; the 60
            // pixel left margin keeps short lines inside the 1000 pixel width.
            g.drawString(lines[i], 60, 90 + 80 * i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One page per array of lines. */
    public static byte[] pdf(String[]... pages) throws IOException {
        // Both the document and the font collection are closed on return, after the bytes have
        // been saved.
        try (PDDocument doc = new PDDocument(); TrueTypeCollection fonts = new TrueTypeCollection(new File(CJK_FONT))) {
            // Looks the font up by name inside the collection and embeds it as a subset, so the
            // saved PDF carries only the glyphs the pages use.
            PDType0Font font = PDType0Font.load(doc, fonts.getFontByName("WenQuanYiZenHei"), true);
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(font, 24);
                    // Text starts 60 points from the left and 700 up from the bottom of the
                    // default page; each line then moves 48 points down, twice the 24 point size.
                    content.newLineAtOffset(60, 700);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -48);
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Writes the bytes to a new temp file with this name and returns its path, for the runner's upload step. */
    public static String file(String name, byte[] bytes) throws IOException {
        // A new directory per call lets two files with the same name, such as id.png, exist at
        // once.
        Path dir = Files.createTempDirectory("cvp-test");
        return Files.write(dir.resolve(name), bytes).toString();
    }
}
