/* Stand-in of the kd.bos platform: form settings read from the product's metadata. */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = EntityMetadataCache.readMeta(formId);
        return new FormConfig(meta.getString("entity") == null ? formId : meta.getString("entity"), new LocaleString(meta.getString("name")));
    }
}
