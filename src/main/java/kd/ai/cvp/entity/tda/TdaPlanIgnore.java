/*
 * Maps each ignore code of a difference analysis plan to the key of the plan's checkbox.
 */
package kd.ai.cvp.entity.tda;

import java.util.ArrayList;
import java.util.List;

/**
 * 差异分析方案的忽略项：编码与方案上的复选框
 */
public enum TdaPlanIgnore {
    FOOTER(1, "footeritem"),
    HEADER(2, "headeritem"),
    CONTENTS(3, "contentsitem");

    private final int value;
    private final String key;

    TdaPlanIgnore(int value, String key) {
        this.value = value;
        this.key = key;
    }

    /**
     * 编码对应的复选框，未知编码跳过
     */
    public static List<String> getKeyListByValue(List<Integer> values) {
        List<String> keys = new ArrayList<>(values.size());
        for (Integer value : values) {
            for (TdaPlanIgnore ignore : values()) {
                // For input [3, 1, 5] the nested scan yields [contentsitem, footeritem]: output
                // order follows the input, 5 matches nothing and is skipped, and a repeated code
                // adds its key twice. A null element throws when it is unboxed for this
                // comparison.
                if (ignore.value == value) {
                    keys.add(ignore.key);
                }
            }
        }
        return keys;
    }
}
