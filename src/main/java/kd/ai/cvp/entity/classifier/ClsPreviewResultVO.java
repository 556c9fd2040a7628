/*
 * Result of previewing files on the test page: an error message and the list of file infos, each
 * of which carries its own valid flag and message.
 */
package kd.ai.cvp.entity.classifier;

import java.util.List;

/**
 * 测试页面：文件预览结果
 */
public class ClsPreviewResultVO {
    private String errorMsg;
    private List<ClsFileInfoVO> files;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<ClsFileInfoVO> getFiles() {
        return files;
    }

    public void setFiles(List<ClsFileInfoVO> files) {
        this.files = files;
    }
}
