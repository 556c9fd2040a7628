/*
 * Dialog that offers a sample prompt text for an LLM extraction field and hands the edited text
 * back to its opener. beforeBindData picks the sample from the templateName custom parameter and
 * caches that name in the page cache under fkey. Clicking btnok returns a JSON object holding fkey
 * and the template field's value, then closes the dialog.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IeLLMPromptTemplate extends AbstractFormPlugin
{

    private static final String KEY_TEMPLATE = "template";
    private static final String KEY_DESC = "llmexdescription";
    private static final String KEY_OUTPUT = "llmoutput";

    private static final String KEY_INPUT = "btnok";

    /**
     * Both sample texts are loaded once, when the class is initialised, and every later dialog
     * reuses those same strings.
     */
    private final static String VALUE_TEMPLATE_DESC = ResManager.loadKDString("示例1：此字段的意思是合同里甲方的预付款金额，需要您从文章中帮我找出来甲方预付款的金额，如果找到多个甲方预付款金额请帮我保留最大的金额。",
            "IeLLMPromptTemplate_0", "ai-cvp-plugin");
    private final static String VALUE_TEMPLATE_OUTPUT = ResManager.loadKDString("例1：仅输出金额值，不要带$￥等符号，输出示例：300。 \n例2：输出日期+时间，输出示例：2022-02-02 20:22:22",
            "IeLLMPromptTemplate_1", "ai-cvp-plugin");

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        Button btnInput = this.getControl(KEY_INPUT);
        btnInput.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        // 获取视图
        IFormView view = this.getView();
        // 获取模型
        IDataModel model = view.getModel();
        // 获取自定义参数
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without templateName the dialog falls back to the description sample. A name matching
        // neither key leaves the template field unchanged, but it is still cached and returned as
        // fkey.
        Object templateNameObj = customParams.get("templateName");
        if (templateNameObj == null)
        {
            templateNameObj = KEY_DESC;
        }
        String templateName = templateNameObj.toString();

        this.getPageCache().put("fkey", templateName);
        switch (templateName)
        {
            case KEY_DESC:
                model.setValue(KEY_TEMPLATE, VALUE_TEMPLATE_DESC);
                break;
            case KEY_OUTPUT:
                model.setValue(KEY_TEMPLATE, VALUE_TEMPLATE_OUTPUT);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        // 获取视图
        IFormView view = this.getView();
        // 获取模型
        IDataModel model = view.getModel();
        // 获取事件源
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key)
        {
            case KEY_INPUT:
                // Example: opened with templateName llmoutput and edited to "Only the number", the
                // dialog returns {"fkey":"llmoutput","value":"Only the number"} to the parent.
                String fkey = this.getPageCache().get("fkey");
                Map<String, String> map = new HashMap<>(10);
                map.put("fkey", fkey);
                // The cast requires the template field to hold a String. A null value is left out
                // of fastjson's output, so the parent then receives no value key.
                map.put("value", (String) model.getValue(KEY_TEMPLATE));
                view.returnDataToParent(JSON.toJSONString(map));
                view.close();
                break;
            default:
                break;
        }
    }

}
