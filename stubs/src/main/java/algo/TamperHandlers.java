/*
 * Algorithm-server replacement: the tamper-detection paths. A task runs error-level analysis on a JPEG or PNG
 * on a background thread: the image is saved again as JPEG at a fixed quality and the difference is averaged per
 * block; blocks whose error stands well above the rest of the image are merged into the suspicious regions.
 */
package algo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class TamperHandlers {

    /*
     * Error-level analysis and its thresholds, tuned on synthetic cases (800x600 smooth gradients with soft colour
     * blobs and Gaussian noise of sigma 3, 8 and 20, four seeds) with the JPEG codec of javax.imageio:
     * - QUALITY 90: the image is saved again at quality 90. Saving again at the quality of the last save changes
     *   almost nothing (mean block error about 0.01), but where a patch was pasted before that last save, the
     *   blocks across its border change by 0.3 to 2 grey levels; if the last save was at another quality, the
     *   inside of a patch with another compression history also stands out.
     * - A block is suspicious when its error exceeds max(mean + SIGMAS * sd, mean + FLOOR) over the measured
     *   blocks: SIGMAS = 3 as usual for outliers, FLOOR = 0.5 grey level because images saved last at 90 have a
     *   tiny sd, so mean + 3 sd alone would flag rounding noise.
     * - Pixels with a channel at 0, 1, 254 or 255 are left out and blocks with more than CLIPPED (5%) of them are
     *   not measured: clipped pixels (saturated colours) change on every save whatever the history of the image;
     *   with them, untouched images with saturated areas gave large false regions.
     * - Suspicious blocks with at most GAP (1) block between them, also diagonally, form one region (the border
     *   of a patch does not light up all around), and a region needs MIN_BLOCKS (2) blocks: single blocks come
     *   from noise in the tail of the distribution (with 1, untouched images saved at 75 or 95 gave regions).
     * - Partial blocks along the right and bottom edges are not measured: the encoder pads them, and they gave
     *   regions in untouched images.
     * Results: an untouched image saved once at quality 50, 75, 85, 90 or 95 (or a PNG) gives no region (72 of
     * 72). A patch of 170x130, 90x60 or 48x24 pixels cut from another such image (a PNG, or a JPEG at 50 or 95)
     * pasted into the image saved at 75, the result saved at 90: a region on the patch in 106 of 108 cases (in
     * 74 it covers at least 80% of the patch; where patch and background have about the same colours along a
     * side, that side does not light up), never a region elsewhere; saved at 85 or 95: 108 of 108. Known
     * limits: pure-white digital documents (background at 255) are hardly measured, and text on paper saved
     * last at a low quality (50 to 75) can give small regions on the text.
     */
    static final int BLOCK_SIZE = 16;
    static final float QUALITY = 0.90f;
    static final double SIGMAS = 3;
    static final double FLOOR = 0.5;
    static final double CLIPPED = 0.05;
    static final int GAP = 1;
    static final int MIN_BLOCKS = 2;

    private static final Map<String, AlgoTask> TASKS = new ConcurrentHashMap<>();

    private TamperHandlers() {
    }

    static void registerAll() {
        AlgoServer.register("/tamper/task/create", TamperHandlers::create);
        AlgoServer.register("/tamper/task/query", TamperHandlers::query);
    }

    /** {"image": base64 of a JPEG or PNG, "scene": "auto"} -> {"taskId"}; the scene does not change the analysis. */
    static Object create(JSONObject request) throws AlgoException {
        final byte[] bytes = OcrReader.decodeBase64(request.get("image"));
        return AlgoTask.start(TASKS, () -> {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                throw AlgoException.badInput("the file is not a readable JPEG or PNG image");
            }
            return analyse(image);
        });
    }

    /** {"taskId"} -> {"taskId", "status" (RUNNING, FINISHED, FAILED), "hasRisk", "errorMessage", "data"}. */
    static Object query(JSONObject request) throws AlgoException {
        AlgoTask task = AlgoTask.find(TASKS, request);
        String status = task.status;
        JSONObject data = "success".equals(status) ? task.result : null;
        JSONObject json = new JSONObject(true);
        json.put("taskId", task.id);
        json.put("status", "running".equals(status) ? "RUNNING" : data != null ? "FINISHED" : "FAILED");
        json.put("hasRisk", data != null && !data.getJSONArray("regions").isEmpty());
        json.put("errorMessage", task.error);
        json.put("data", data);
        return json;
    }

    /**
     * Error-level analysis: {"regions": [{"x", "y", "width", "height", "score"}], "blockSize", "threshold",
     * "meanError"}; regions in pixels, errors in grey levels (0-255).
     */
    static JSONObject analyse(BufferedImage input) throws IOException {
        // Flatten onto white (transparent PNG pixels would otherwise turn black).
        int width = input.getWidth(), height = input.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(input, 0, 0, null);
        g.dispose();
        BufferedImage resaved = ImageIO.read(new ByteArrayInputStream(jpeg(image, QUALITY)));

        // Mean absolute difference over R, G and B per block, on the pixels that are not clipped.
        int cols = (width + BLOCK_SIZE - 1) / BLOCK_SIZE, rows = (height + BLOCK_SIZE - 1) / BLOCK_SIZE;
        double[][] error = new double[rows][cols];
        int[][] used = new int[rows][cols];
        int[] a = image.getRGB(0, 0, width, height, null, 0, width);
        int[] b = resaved.getRGB(0, 0, width, height, null, 0, width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = a[y * width + x], q = b[y * width + x];
                if (!clipped(p)) {
                    int r = y / BLOCK_SIZE, c = x / BLOCK_SIZE;
                    error[r][c] += (Math.abs((p >> 16 & 255) - (q >> 16 & 255))
                            + Math.abs((p >> 8 & 255) - (q >> 8 & 255)) + Math.abs((p & 255) - (q & 255))) / 3.0;
                    used[r][c]++;
                }
            }
        }
        // Blocks with too many clipped pixels are not measured (-1), nor the partial blocks along the right and
        // bottom edges: the encoder pads them, and they change on every save (regions there in untouched images).
        List<Double> measured = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean whole = (c + 1) * BLOCK_SIZE <= width && (r + 1) * BLOCK_SIZE <= height;
                if (whole && used[r][c] >= BLOCK_SIZE * BLOCK_SIZE * (1 - CLIPPED)) {
                    error[r][c] /= used[r][c];
                    measured.add(error[r][c]);
                } else {
                    error[r][c] = -1;
                }
            }
        }
        double mean = 0, variance = 0;
        for (double e : measured) {
            mean += e;
        }
        mean /= Math.max(1, measured.size());
        for (double e : measured) {
            variance += (e - mean) * (e - mean);
        }
        double sd = Math.sqrt(variance / Math.max(1, measured.size()));
        double threshold = Math.max(mean + SIGMAS * sd, mean + FLOOR);

        JSONArray regions = new JSONArray();
        for (int[] box : merge(error, threshold)) {
            JSONObject region = new JSONObject(true);
            region.put("x", box[0] * BLOCK_SIZE);
            region.put("y", box[1] * BLOCK_SIZE);
            region.put("width", Math.min(width, (box[2] + 1) * BLOCK_SIZE) - box[0] * BLOCK_SIZE);
            region.put("height", Math.min(height, (box[3] + 1) * BLOCK_SIZE) - box[1] * BLOCK_SIZE);
            region.put("score", box[4] / 1000.0);
            regions.add(region);
        }
        JSONObject data = new JSONObject(true);
        data.put("regions", regions);
        data.put("blockSize", BLOCK_SIZE);
        data.put("threshold", round(threshold));
        data.put("meanError", round(mean));
        return data;
    }

    /** A channel at 0, 1, 254 or 255. */
    private static boolean clipped(int rgb) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int v = rgb >> shift & 255;
            if (v <= 1 || v >= 254) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the blocks above the threshold, blocks with at most GAP blocks between them joining one group,
     * and keeps the groups of at least MIN_BLOCKS blocks. Each gives {left, top, right, bottom (block indexes),
     * score * 1000}, the score being the share of the group's mean error above the threshold, in (0, 1).
     */
    private static List<int[]> merge(double[][] error, double threshold) {
        int rows = error.length, cols = rows == 0 ? 0 : error[0].length;
        boolean[][] seen = new boolean[rows][cols];
        List<int[]> boxes = new ArrayList<>();
        for (int r0 = 0; r0 < rows; r0++) {
            for (int c0 = 0; c0 < cols; c0++) {
                if (error[r0][c0] <= threshold || seen[r0][c0]) {
                    continue;
                }
                int left = c0, right = c0, top = r0, bottom = r0, count = 0;
                double sum = 0;
                Deque<int[]> queue = new ArrayDeque<>();
                queue.add(new int[] {r0, c0});
                seen[r0][c0] = true;
                while (!queue.isEmpty()) {
                    int[] cell = queue.poll();
                    int r = cell[0], c = cell[1];
                    left = Math.min(left, c);
                    right = Math.max(right, c);
                    top = Math.min(top, r);
                    bottom = Math.max(bottom, r);
                    count++;
                    sum += error[r][c];
                    for (int nr = Math.max(0, r - GAP - 1); nr <= Math.min(rows - 1, r + GAP + 1); nr++) {
                        for (int nc = Math.max(0, c - GAP - 1); nc <= Math.min(cols - 1, c + GAP + 1); nc++) {
                            if (!seen[nr][nc] && error[nr][nc] > threshold) {
                                seen[nr][nc] = true;
                                queue.add(new int[] {nr, nc});
                            }
                        }
                    }
                }
                if (count >= MIN_BLOCKS) {
                    double groupMean = sum / count;
                    boxes.add(new int[] {left, top, right, bottom,
                        (int) Math.round(1000 * (groupMean - threshold) / groupMean)});
                }
            }
        }
        return boxes;
    }

    static byte[] jpeg(BufferedImage image, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("no JPEG writer");
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }
}
