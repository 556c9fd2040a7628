/*
 * Shows a fixed notice about structured extraction of mixed tickets. On a button click it returns
 * to the parent form a map of "select" ("true" only for btnok) and the "operateKey" custom
 * parameter the form was opened with, then closes.
 */
package kd.ai.cvp.plugin.classifier;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ClassifierMixAlertPlugin extends AbstractFormPlugin {

    /**
     * Resolved once when the class loads; beforeBindData looks it up again in the current user's language.
     */
    private static final String alertStr = ResManager.loadKDString("“自定义模板”和“预置票证结构化提取”暂不支持对混贴票据进行结构化提取，\n"
            + "若混贴票据中的类别关联的是“自定义模板”和“预置票证结构化提取”的\n"
            + "提取方案，则不会发起结构化提取。","ClassifierMixAlertPlugin_0","ai-cvp-plugin");

    /**
     * 注册监听事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getView().getControl("btnok");
        btnok.addClickListener(this);
    }

    /**
     * 在控件加载数据前
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Label label = this.getView().getControl("labelap");
        label.setText(ResManager.loadKDString(alertStr,"ClassifierMixAlertPlugin_0","ai-cvp-plugin"));
    }


    /**
     * 按钮点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The value defaults to "false", so any control other than btnok that reaches this handler
        // reports no selection.
        String retStr = "false";
        if("btnok".equals(key)) {
            retStr = "true";
        }
        Map<String,String> map = new HashMap<>();
        map.put("select", retStr);
        //回传operateKey
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // operateKey is echoed back so the parent can tell which operation opened this alert.
        String operateKey = (String) formShowParameter.getCustomParam("operateKey");
        map.put("operateKey",operateKey);
        // The map is handed to the parent before the form closes.
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
