/*
 * Holds shared constants for classifiers: localized display names for the default text and
 * multimodal large models, read through ResManager when each nested class is initialized, and the
 * file extensions accepted for classification.
 */
package kd.ai.cvp.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 组合识别器常量
 */
public class ClsCommon {

    /**
     * 组合识别器
     */
    public static final class ClsInfo {
        public static final String DEFAULT_LLM_NAME = ResManager.loadKDString("默认文本大模型", "ClsCommon_0", "ai-cvp-common");
        public static final String DEFAULT_MULTI_LLM_NAME = ResManager.loadKDString("默认多模态大模型", "ClsCommon_1", "ai-cvp-common");
    }

    /**
     * 可分类识别的文件
     */
    public static final class ViewParam {
        /**
         * Image extensions only; FILE_ALL_TYPE is the same list plus pdf.
         */
        public static final String[] FILE_IMAGE_TYPE = {"jpg", "jpeg", "png"};
        public static final String[] FILE_ALL_TYPE = {"jpg", "jpeg", "png", "pdf"};
    }
}
