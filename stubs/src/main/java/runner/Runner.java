/*
 * The runner (a stand-in for the user and the host's client): reads a JSON script of steps and prints, after
 * each, what the pages showed. Usage: Runner <script.json>; the steps are described in the README.
 */
package runner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import algo.AlgoServer;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class Runner {
    private final Map<String, String> upload = new HashMap<>();
    private final Map<String, String> pushed = new HashMap<>();
    private int uploads;
    private FormView current;

    /** Starts the algorithm-server replacement (once) for the product to call. */
    public Runner() {
        AlgoServer.start();
    }

    public static void main(String[] args) throws IOException {
        Runner runner = new Runner();
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (Object step : (JSONArray) JSON.parse(script, Feature.OrderedField)) {
            System.out.println("> " + step);
            for (String line : runner.run((JSONObject) step)) {
                System.out.println("  " + line);
            }
        }
    }

    /** The page the next step acts on. */
    public FormView current() {
        return current;
    }

    public List<String> run(String step) {
        return run(JSON.parseObject(step));
    }

    /**
     * Runs one step and returns what the pages showed; a business error is shown as the platform shows it. In a
     * step, $url, $name, $size, $type and $base64 stand for the last uploaded file ($url1, $name1, ... for the
     * first one), and any other $key for the value a page last pushed to a custom control or returned under it.
     */
    public List<String> run(JSONObject step) {
        try {
            perform(step);
            SessionManager.getCurrent().runLater();
        } catch (KDBizException e) {
            SessionManager.getCurrent().show("error: " + e.getMessage());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        while (current != null && current.isClosed()) {
            current = current.getParentView();
        }
        List<String> shown = SessionManager.getCurrent().drain();
        shown.forEach(this::remember);
        return shown;
    }

    /** Keeps the plain values of what a page pushed to a custom control (and of its data) or returned, by key. */
    private void remember(String line) {
        String json = line.startsWith("custom ") ? line.substring(line.indexOf(": ") + 2)
                : line.startsWith("return ") ? line.substring(7) : "";
        if (json.startsWith("{")) {
            JSONObject value = JSON.parseObject(json);
            for (Object values : Arrays.asList(value, value.get("data"))) {
                if (values instanceof JSONObject) {
                    ((JSONObject) values).forEach((k, v) -> {
                        if (v != null && !(v instanceof JSON)) {
                            pushed.put(k, v.toString());
                        }
                    });
                }
            }
        }
    }

    private void perform(JSONObject step) throws Exception {
        Matcher ref = Pattern.compile("\\$(\\w+)").matcher(step.toJSONString());
        StringBuffer replaced = new StringBuffer();
        while (ref.find()) {
            String value = upload.containsKey(ref.group(1)) ? upload.get(ref.group(1)) : pushed.get(ref.group(1));
            ref.appendReplacement(replaced, Matcher.quoteReplacement(value == null ? ref.group() : value));
        }
        step = JSON.parseObject(ref.appendTail(replaced).toString(), Feature.OrderedField);
        if (step.containsKey("open")) {
            String id = step.getString("open");
            FormShowParameter p = new FormShowParameter();
            if (!"form".equals(EntityMetadataCache.readMeta(id).getString("type"))) {
                BillShowParameter bill = new BillShowParameter();
                Object pk = step.containsKey("number")
                        ? DataStore.query(id, new QFilter[]{new QFilter("number", "=", step.get("number"))}).get(0).getPkValue()
                        : step.get("pk");
                bill.setPkId(pk);
                bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
                p = bill;
            }
            p.setFormId(id);
            current = show(p, step);
        } else if (step.containsKey("list")) {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(step.getString("list"));
            current = show(p, step);
        } else if (step.containsKey("set")) {
            BillModel model = (BillModel) current.getModel();
            String key = step.getString("set");
            int row = step.getIntValue("row");
            EntryProp entry = ((MainEntityType) model.getDataEntity().getDynamicObjectType()).findEntry(key);
            while (entry != null && model.getDataEntity().getDynamicObjectCollection(entry.getName()).size() <= row) {
                model.createNewEntryRow(entry.getName());
            }
            model.setValue(key, step.get("value"), row);
        } else if (step.containsKey("upload")) {
            Path file = Paths.get(step.getString("upload"));
            byte[] bytes = readFile(file);
            String name = file.getFileName().toString();
            uploads++;
            keep("name", name);
            keep("size", String.valueOf(bytes.length));
            keep("type", name.substring(name.lastIndexOf('.') + 1));
            keep("base64", Base64.getEncoder().encodeToString(bytes));
            if (step.containsKey("into")) {
                keep("url", current.upload(step.getString("into"), name, bytes));
            }
        } else if (step.containsKey("custom")) {
            Object args = step.get("args");
            current.customEvent(step.getString("custom"), step.getString("event"), args instanceof String ? (String) args : JSON.toJSONString(args));
        } else if (step.containsKey("webapi")) {
            JSONObject apis = EntityMetadataCache.readMeta(step.getString("webapi")).getJSONObject("webapis");
            IBillWebApiPlugin api = (IBillWebApiPlugin) newInstance(apis.getString(step.getString("api")));
            Map<String, Object> params = step.getJSONObject("params") == null ? new HashMap<>() : step.getJSONObject("params");
            ApiResult result = api.doCustomService(params);
            if (result == null) {
                AICommandEvent e = new AICommandEvent(params);
                api.doAICommand(e);
                result = e.getResult();
            }
            SessionManager.getCurrent().show("api " + JSON.toJSONString(result));
        } else if (step.containsKey("api")) {
            String[] request = step.getString("api").split(" ", 2);
            SessionManager.getCurrent().show("api " + JSON.toJSONString(callApi(request[0], request[1], step.getJSONObject("params"), step.get("body"))));
        } else if (step.containsKey("row")) {
            ((EntryGrid) current.getControl(step.getString("row"))).rowClick(step.getIntValue("index"));
        } else if (step.containsKey("tab")) {
            ((Tab) current.getControl(step.getString("tab"))).select(step.getString("page"));
        } else if (step.containsKey("listbox")) {
            ((Listbox) current.getControl(step.getString("listbox"))).itemClick(step.getString("item"));
        } else if (step.containsKey("pick")) {
            ((ListView) current).pick();
        } else if (step.containsKey("click")) {
            current.click(step.getString("click"));
        } else if (step.containsKey("item")) {
            current.itemClick(step.getString("item"));
        } else if (step.containsKey("op")) {
            current.invokeOperation(step.getString("op"));
        } else if (step.containsKey("select")) {
            ((ListView) current).select(step.getJSONArray("select").toJavaList(Integer.class));
        } else if (step.containsKey("confirm")) {
            current.answerConfirm(MessageBoxResult.valueOf(step.getString("confirm")));
        } else if (step.containsKey("child")) {
            current = current.lastChild();
        } else if (step.containsKey("close")) {
            current.close();
        } else if (step.containsKey("wait")) {
            Thread.sleep(step.getLongValue("wait"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Calls an OpenAPI as the platform routes it: the @ApiController of kd.ai.cvp.webapi whose @ApiMapping plus
     * @ApiGetMapping / @ApiPostMapping is the path; @ApiParam arguments come from the params by name, the
     * @ApiRequestBody argument from the body.
     */
    private static Object callApi(String httpMethod, String path, JSONObject params, Object body) throws Exception {
        List<File> classes = new ArrayList<>();
        for (URL dir : Collections.list(Runner.class.getClassLoader().getResources("kd/ai/cvp/webapi"))) {
            classes.addAll(Arrays.asList(new File(dir.toURI()).listFiles()));
        }
        for (File file : classes) {
            Class<?> controller = Class.forName("kd.ai.cvp.webapi." + file.getName().replace(".class", ""));
            if (controller.getAnnotation(ApiController.class) == null || controller.getAnnotation(ApiMapping.class) == null) {
                continue;
            }
            for (Method m : controller.getMethods()) {
                String value = "GET".equals(httpMethod)
                        ? m.getAnnotation(ApiGetMapping.class) == null ? null : m.getAnnotation(ApiGetMapping.class).value()
                        : m.getAnnotation(ApiPostMapping.class) == null ? null : m.getAnnotation(ApiPostMapping.class).value();
                if (value != null && path.equals(controller.getAnnotation(ApiMapping.class).value() + value)) {
                    Object[] args = new Object[m.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Parameter p = m.getParameters()[i];
                        args[i] = p.getAnnotation(ApiRequestBody.class) != null
                                ? body == null ? null : JSON.parseObject(JSON.toJSONString(body), p.getParameterizedType())
                                : params == null ? null : params.getObject(p.getName(), p.getParameterizedType());
                    }
                    return m.invoke(controller.getDeclaredConstructor().newInstance(), args);
                }
            }
        }
        throw new IllegalArgumentException("no api " + httpMethod + " " + path);
    }

    /** Keeps a value of the upload: under its key (the last upload) and numbered (the n-th upload of the script). */
    private void keep(String key, String value) {
        upload.put(key, value);
        upload.put(key + uploads, value);
    }

    private static byte[] readFile(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FormView show(FormShowParameter p, JSONObject step) {
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            p.setCustomParams(params);
        }
        return FormView.show(p, null);
    }
}
