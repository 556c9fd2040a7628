/*
 * Tests the tamper detection test form with generated pictures. picture builds a seeded, noisy
 * gradient and jpeg encodes it at a chosen quality. detect uploads the picture, starts a task and
 * queries it until the tip stops saying detection is in progress. One test pastes a region of a
 * second picture into a decoded JPEG and expects a risk with regions. The other expects no risk
 * for an untouched picture, and refusals when there is no file or no task.
 */
package kd.ai.cvp.plugin.tamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.plugin.Templates;
import kd.bos.orm.DataStore;
import runner.Runner;

class TamperDetectTestFormPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void open() {
        DataStore.reset();
        runner.run("{open:'cvp_tamper_detect_test'}");
    }

    /** A noisy photo-like picture. */
    private static BufferedImage picture(long seed) {
        // A fixed seed gives the same picture on every run, and different seeds give different
        // noise for the pasted region.
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 800; x++) {
                // Each channel is a gradient plus Gaussian noise with a standard deviation of 8;
                // at x = 799 red is 60 + 99 = 159 before noise.
                int r = 60 + x / 8 + (int) (random.nextGaussian() * 8);
                int g = 80 + y / 6 + (int) (random.nextGaussian() * 8);
                int b = 120 + (x + y) / 20 + (int) (random.nextGaussian() * 8);
                image.setRGB(x, y, clamp(r) << 16 | clamp(g) << 8 | clamp(b));
            }
        }
        return image;
    }

    private static int clamp(int v) {
        // Keeps each channel between 10 and 245, so noise never pushes a value past a byte and
        // into the next channel when shifted.
        return Math.max(10, Math.min(245, v));
    }

    private static byte[] jpeg(BufferedImage image, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // setCompressionQuality takes effect only in explicit mode; in any other mode it throws.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            // Null metadata and thumbnails leave the writer to its defaults.
            writer.write(null, new IIOImage(image, null, null), param);
        }
        // dispose runs after the stream is closed, and by then out holds the finished bytes.
        writer.dispose();
        return out.toByteArray();
    }

    /** Uploads the picture, starts the detection and queries it until it ends; returns the last tip. */
    private String detect(byte[] jpeg) throws Exception {
        runner.run(Templates.step("upload", TestFiles.file("photo.jpg", jpeg), "into", "attachmentpanel"));
        List<String> shown = runner.run("{item:'startdetect'}");
        // Index 1 is the task-creation tip.
        assertTrue(shown.get(1).startsWith("tip: 任务创建成功，taskId: "), shown.toString());
        String tip = null;
        // Makes up to 100 queries, 100 ms apart; a tip starting with 检测中 means the task is still
        // running.
        for (int i = 0; i < 100 && (tip == null || tip.startsWith("tip: 检测中")); i++) {
            Thread.sleep(100);
            shown = runner.run("{item:'querydetectres'}");
            tip = shown.get(shown.size() - 1);
        }
        return tip;
    }

    @Test
    void aPastedRegionIsARiskAndItsRegionIsKept() throws Exception {
        // Decoding a quality-0.75 JPEG keeps its compression traces, which the raw pasted region
        // from picture 2 lacks before the whole image is saved again at 0.95.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg(picture(1), 0.75f)));
        BufferedImage other = picture(2);
        // The pasted block covers x 330 to 499 and y 220 to 349, 170 by 130 pixels.
        for (int y = 220; y < 350; y++) {
            for (int x = 330; x < 500; x++) {
                image.setRGB(x, y, other.getRGB(x, y));
            }
        }
        assertEquals("tip: 检测完成: 存在风险", detect(jpeg(image, 0.95f)));
        String regions = runner.current().getModel().getValue("detectresult_tag").toString();
        assertTrue(regions.contains("\"regions\":[{"), regions);
    }

    @Test
    void anUntouchedImageHasNoRiskAndNoFileOrTaskIsRefused() throws Exception {
        // A query before any task has started is refused, and so is a start before any upload.
        assertEquals("tip: 请先创建检测任务。", runner.run("{item:'querydetectres'}").get(0));
        assertEquals("tip: 请先上传图片附件。", runner.run("{item:'startdetect'}").get(0));
        assertEquals("tip: 检测完成: 未发现风险", detect(jpeg(picture(3), 0.75f)));
        assertEquals("未发现风险", runner.current().getModel().getValue("detectresult"));
    }
}
