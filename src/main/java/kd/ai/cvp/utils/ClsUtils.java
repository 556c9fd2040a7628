/*
 * Helpers for the combined-recognizer form: keyword validation when a field changes, filling
 * template rows with their plan's type and name, and publishing a recognizer. Publishing first
 * saves the recognizer with status C, then rebuilds its push-template records from the template
 * rows, replacing any earlier ones for that recognizer.
 */
package kd.ai.cvp.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组合识别器
 */
public class ClsUtils {

    private static final Log log = LogFactory.getLog(ClsUtils.class);

    /**
     * Entry key of the template rows, read by both initDescData and complete.
     */
    private static final String ENTRY = "template_infos";

    private static final int KEYWORD_MAX = 20;

    /**
     * 关键字以逗号分隔，每个不为空、不超过20个字符且不重复；不符合时提示并返回 false
     */
    public static boolean checkKeywords(ChangeData change, IFormView view) {
        Object value = change.getNewValue();
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return true;
        }
        Set<String> keywords = new HashSet<>();
        // Both ASCII and full-width commas separate keywords. The limit -1 keeps trailing empty
        // pieces, so a,b, yields an empty third keyword and fails.
        for (String keyword : value.toString().split("[,，]", -1)) {
            String word = keyword.trim();
            // HashSet.add returns false on a repeat, so a,b,a fails at the third word; length is
            // counted after trimming.
            if (word.isEmpty() || word.length() > KEYWORD_MAX || !keywords.add(word)) {
                view.showTipNotification(ResManager.loadKDString("关键字格式不正确，多个关键字以逗号分隔，每个关键字不超过20个字符且不能重复。", "ClsUtils_0", "ai-cvp-plugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 已保存的组合识别器：模板行显示其方案当前的类别及名称
     */
    public static void initDescData(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String keyCode = row.getString("keycode");
            // Rows without a template id or key code are skipped. The row index i makes setValue
            // fill only that row's field.
            if (row.getLong("tempid") != 0L && StringUtils.isNotEmpty(keyCode)) {
                DynamicObject plan = CommonUtil.getReturnObjInfo(row.getString("tempid"), keyCode);
                // If the plan no longer exists, the row's type name is left as it was.
                if (plan != null) {
                    view.getModel().setValue("temptypename", CommonUtil.getTemplateType(plan, keyCode), i);
                }
            }
        }
    }

    /**
     * 发布组合识别器：保存为已发布状态（C），并登记各模板行推送的模板
     */
    public static boolean complete(DynamicObject classifier) {
        try {
            DynamicObjectCollection rows = classifier.getDynamicObjectCollection(ENTRY);
            // With no template rows, the method returns false before anything is saved, so the
            // status stays unchanged.
            if (rows.isEmpty()) {
                return false;
            }
            classifier.set("status", "C");
            // The recognizer is saved before the push records are rebuilt; an exception in the
            // rebuild is caught below and reported as false after this save has already happened.
            SaveServiceHelper.save(new DynamicObject[]{classifier});
            Object classifierId = classifier.getPkValue();
            // Deletes the earlier push records of this recognizer so that republishing replaces
            // them rather than adding duplicates.
            DeleteServiceHelper.delete("cvp_cls_push_template", new QFilter[]{new QFilter("classifyid", "=", classifierId)});
            DynamicObject[] pushes = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject template = rows.get(i).getDynamicObject("included_template");
                pushes[i] = ORM.create().newDynamicObject("cvp_cls_push_template");
                pushes[i].set("classifyid", classifierId);
                // A row with an included template points at cvp_template by that template's id;
                // otherwise the row's own tempid and tempformid are used.
                pushes[i].set("templateid", template != null ? template.getPkValue() : rows.get(i).get("tempid"));
                pushes[i].set("tempformid", template != null ? "cvp_template" : rows.get(i).getString("tempformid"));
            }
            SaveServiceHelper.save(pushes);
            return true;
        } catch (Exception e) {
            log.error("组合识别器发布异常", e);
            return false;
        }
    }
}
