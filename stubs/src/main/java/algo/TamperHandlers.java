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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class TamperHandlers {

    static final int UNKNOWN_TASK = 1002;

    static final int BLOCK_SIZE = 16;
    /** The quality of the JPEG the image is compared with. */
    static final float QUALITY = Float.parseFloat(System.getProperty("t.q", "0.90"));
    static final double SIGMAS = Double.parseDouble(System.getProperty("t.sigmas", "3"));
    static final double FLOOR = Double.parseDouble(System.getProperty("t.floor", "0.5"));
    static final int GAP = Integer.getInteger("t.gap", 1);
    static final int MIN_BLOCKS = Integer.getInteger("t.min", 3);
    static final double LOW_SIGMAS = Double.parseDouble(System.getProperty("t.lsigmas", "1.5"));
    static final double LOW_FLOOR = Double.parseDouble(System.getProperty("t.lfloor", "0.15"));
    static final double CLIP = Double.parseDouble(System.getProperty("t.clip", "0.75"));

    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();

    private TamperHandlers() {
    }

    static void registerAll() {
        AlgoServer.register("/tamper/task/create", TamperHandlers::create);
        AlgoServer.register("/tamper/task/query", TamperHandlers::query);
    }

    private static final class Task {
        final String id = UUID.randomUUID().toString().replace("-", "");
        volatile String status = "RUNNING";
        volatile String errorMessage;
        volatile JSONObject data;

        JSONObject toJson() {
            JSONObject json = new JSONObject(true);
            json.put("taskId", id);
            json.put("status", status);
            JSONObject result = data;
            json.put("hasRisk", result != null && !result.getJSONArray("regions").isEmpty());
            json.put("errorMessage", errorMessage);
            json.put("data", result);
            return json;
        }
    }

    /** {"image": base64 of a JPEG or PNG, "scene": "auto"} -> {"taskId"}. */
    static Object create(JSONObject request) throws AlgoException {
        final byte[] bytes = OcrReader.decodeBase64(request.get("image"));
        final Task task = new Task();
        TASKS.put(task.id, task);
        Thread worker = new Thread(() -> {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                if (image == null) {
                    throw AlgoException.badInput("the file is not a JPEG or PNG image");
                }
                task.data = analyse(image);
                task.status = "FINISHED";
            } catch (AlgoException e) {
                task.errorMessage = e.getMessage();
                task.status = "FAILED";
            } catch (Throwable t) {
                task.errorMessage = "the analysis failed (" + t.getClass().getSimpleName() + ")";
                task.status = "FAILED";
            }
        }, "tamper-" + task.id);
        worker.setDaemon(true);
        worker.start();
        JSONObject data = new JSONObject(true);
        data.put("taskId", task.id);
        return data;
    }

    /** {"taskId"} -> {"taskId", "status", "hasRisk", "errorMessage", "data"}. */
    static Object query(JSONObject request) throws AlgoException {
        String id = request.getString("taskId");
        Task task = id == null ? null : TASKS.get(id.trim());
        if (task == null) {
            throw new AlgoException(UNKNOWN_TASK, "unknown task: " + id);
        }
        return task.toJson();
    }

    /** Error-level analysis: {"regions": [{"x", "y", "width", "height", "score"}], "blockSize", "threshold", "meanError"}. */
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

        // Mean absolute difference (over R, G, B) per block, on the pixels that are not clipped: where a channel
        // is at 0 or 255 the decoder clipped it and saving again changes it whatever the history of the image.
        int cols = (width + BLOCK_SIZE - 1) / BLOCK_SIZE, rows = (height + BLOCK_SIZE - 1) / BLOCK_SIZE;
        double[][] error = new double[rows][cols];
        int[][] used = new int[rows][cols];
        int[] a = image.getRGB(0, 0, width, height, null, 0, width);
        int[] b = resaved.getRGB(0, 0, width, height, null, 0, width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = a[y * width + x], q = b[y * width + x];
                if (clipped(p)) {
                    continue;
                }
                int r = y / BLOCK_SIZE, c = x / BLOCK_SIZE;
                error[r][c] += (Math.abs((p >> 16 & 255) - (q >> 16 & 255)) + Math.abs((p >> 8 & 255) - (q >> 8 & 255))
                        + Math.abs((p & 255) - (q & 255))) / 3.0;
                used[r][c]++;
            }
        }
        // Blocks with too few usable pixels (mostly clipped, or a thin edge strip) take no part.
        List<Double> measured = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (used[r][c] >= BLOCK_SIZE * BLOCK_SIZE * (1 - CLIP)) {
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
        double low = Math.min(threshold, Math.max(mean + LOW_SIGMAS * sd, mean + LOW_FLOOR));

        JSONArray regions = new JSONArray();
        for (int[] box : merge(error, threshold, low)) {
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
     * Groups the blocks above the threshold; blocks up to GAP blocks apart join one group (the edges of a pasted
     * patch light up more than its inside, and not every edge block passes). Groups with fewer than MIN_BLOCKS
     * blocks are dropped. Each group gives {left, top, right, bottom (block indexes), score * 1000}, the score
     * being the share of the group's mean error above the threshold, in (0, 1).
     */
    private static List<int[]> merge(double[][] error, double threshold, double low) {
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
                            if (!seen[nr][nc] && error[nr][nc] > low) {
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
