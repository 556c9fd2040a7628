/*
 * Contract that lets code read the localized label of any preset field enum without knowing its
 * concrete type.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 预置模板的可识别字段，getValue 为字段展示名称，也是票证上该字段的标签
 */
public interface PersetEnum {

    String getValue();
}
