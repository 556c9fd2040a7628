/*
 * Stand-in of the AICC app (another app of the platform, not rebuilt): its LLM service lists the models the
 * tenant holds, from its own data here. The product reaches it through DispatchServiceHelper.
 */
package aicc;

public class LlmServiceImpl {
    private static final String MODELS = "["
            + "{\"number\":\"LLM_TEXT\",\"name\":\"文本大模型\",\"active\":true,\"modelTags\":[{\"tagKey\":\"text_generation\"}]},"
            + "{\"number\":\"LLM_VISION\",\"name\":\"视觉大模型\",\"active\":true,\"modelTags\":[{\"tagKey\":\"IMAGE_CAPTIONING\"}]},"
            + "{\"number\":\"LLM_RETIRED\",\"name\":\"停用模型\",\"active\":false}]";

    /** The tenant's LLM services as JSON: number, name, active and model tags. */
    public String getLlmList() {
        return MODELS;
    }
}
