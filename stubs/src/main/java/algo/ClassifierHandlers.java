/*
 * Algorithm-server replacement: the document classification paths. A document (an image or a PDF, page 1)
 * is read with OcrReader and its text is scored against each given category: each occurrence of a keyword
 * counts 2, the category name occurring counts 3, each description word/phrase occurring counts 1 (case and
 * white space in the text ignored). The best category wins, ties going to the first one.
 * Asynchronous tasks (AlgoTask) classify a list of files on a background daemon thread.
 */
package algo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class ClassifierHandlers {

    static final String CLASSIFY_PATH = "/classifier/classify";
    static final String TASK_CREATE_PATH = "/classifier/task/create";
    static final String TASK_QUERY_PATH = "/classifier/task/query";

    private static final int KEYWORD_POINTS = 2;
    private static final int NAME_POINTS = 3;
    private static final int DESCRIPTION_POINTS = 1;

    private static final Map<String, AlgoTask> TASKS = new ConcurrentHashMap<>();

    private ClassifierHandlers() {
    }

    static void registerAll() {
        AlgoServer.register(CLASSIFY_PATH, ClassifierHandlers::classify);
        AlgoServer.register(TASK_CREATE_PATH, ClassifierHandlers::createTask);
        AlgoServer.register(TASK_QUERY_PATH, ClassifierHandlers::queryTask);
    }

    /** {"file": base64, "categories": [...]} -> {"category": the index of the best category, -1 for none}. */
    static Object classify(JSONObject request) throws AlgoException {
        List<Category> categories = categories(request.getJSONArray("categories"));
        return classify(request.get("file"), categories);
    }

    /** {"files": [{"fileId", "file"}], "categories": [...]} -> {"taskId"}; the files are read in the background. */
    static Object createTask(JSONObject request) throws AlgoException {
        List<Category> categories = categories(request.getJSONArray("categories"));
        JSONArray files = request.getJSONArray("files");
        List<String> fileIds = new ArrayList<>();
        List<Object> contents = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            String fileId = file.getString("fileId");
            fileIds.add(fileId == null ? String.valueOf(i) : fileId);
            contents.add(file.get("file"));
        }
        return AlgoTask.start(TASKS, () -> {
            JSONArray results = new JSONArray();
            for (int i = 0; i < contents.size(); i++) {
                JSONObject result = new JSONObject(true);
                result.put("fileId", fileIds.get(i));
                try {
                    result.put("category", classify(contents.get(i), categories).get("category"));
                } catch (AlgoException e) {
                    result.put("errorCode", e.getErrorCode());
                    result.put("description", e.getMessage());
                }
                results.add(result);
            }
            JSONObject data = new JSONObject(true);
            data.put("results", results);
            data.put("failed", results.stream().allMatch(r -> ((JSONObject) r).containsKey("errorCode")));
            return data;
        });
    }

    /** {"taskId"} -> {"taskId", "status", "results"}; "failed" when no file could be classified. */
    static Object queryTask(JSONObject request) throws AlgoException {
        AlgoTask task = AlgoTask.find(TASKS, request);
        String status = task.status;
        JSONObject data = new JSONObject(true);
        data.put("taskId", task.id);
        data.put("status", "success".equals(status) && task.result.getBooleanValue("failed") ? "failed" : status);
        data.put("results", "success".equals(status) ? task.result.get("results") : new JSONArray());
        return data;
    }

    // ---- scoring ----

    private static JSONObject classify(Object file, List<Category> categories) throws AlgoException {
        List<OcrReader.Line> lines = OcrReader.read(OcrReader.decodeBase64(file));
        StringBuilder text = new StringBuilder();
        for (OcrReader.Line line : lines) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line.text);
        }
        String normalized = normalize(text.toString());
        int best = -1, bestScore = 0;
        for (int i = 0; i < categories.size(); i++) {
            int score = categories.get(i).score(normalized);
            if (score > bestScore) {
                best = i;
                bestScore = score;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("category", best);
        return data;
    }

    /** Lower case without any white space (tesseract may put spaces inside Chinese text). */
    private static String normalize(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int occurrences(String text, String part) {
        if (part.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + part.length())) {
            count++;
        }
        return count;
    }

    private static List<Category> categories(JSONArray array) {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String name = json.getString("name");
            categories.add(new Category(name == null ? "" : name, json.getJSONArray("keywords"), json.getString("description")));
        }
        return categories;
    }

    private static final class Category {
        final String normalizedName;
        final List<String> keywords = new ArrayList<>();
        final Set<String> descriptionParts = new LinkedHashSet<>();

        Category(String name, JSONArray keywords, String description) {
            this.normalizedName = normalize(name);
            if (keywords != null) {
                for (Object keyword : keywords) {
                    String k = keyword == null ? "" : normalize(keyword.toString());
                    if (!k.isEmpty()) {
                        this.keywords.add(k);
                    }
                }
            }
            if (description != null) {
                for (String part : description.split("[\\s，,、；;。.]+")) {
                    String p = normalize(part);
                    if (p.codePointCount(0, p.length()) >= 2) {
                        descriptionParts.add(p);
                    }
                }
            }
        }

        int score(String text) {
            int score = 0;
            for (String keyword : keywords) {
                score += KEYWORD_POINTS * occurrences(text, keyword);
            }
            if (!normalizedName.isEmpty() && text.contains(normalizedName)) {
                score += NAME_POINTS;
            }
            for (String part : descriptionParts) {
                if (text.contains(part)) {
                    score += DESCRIPTION_POINTS;
                }
            }
            return score;
        }
    }
}
