/*
 * Checks whether a file extension is recognizable by comparing its lowercase form with pdf and
 * with the split image list.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;

/**
 * 可识别的文件类型，IMAGE 为逗号分隔的图片类型
 */
public enum DistingushFileTypeEnum {
    PDF("pdf"),
    IMAGE("jpg,jpeg,png");

    private final String vlaue;

    DistingushFileTypeEnum(String vlaue) {
        this.vlaue = vlaue;
    }

    public String getVlaue() {
        return vlaue;
    }

    /**
     * 文件类型（不区分大小写）是否可识别
     */
    public static boolean existValue(String type) {
        if (type == null) {
            return false;
        }
        String lower = type.toLowerCase();
        // For example, "PNG" becomes "png", which is among jpg, jpeg and png, so the result is
        // true; "gif" gives false.
        return PDF.vlaue.equals(lower) || Arrays.asList(IMAGE.vlaue.split(",")).contains(lower);
    }
}
