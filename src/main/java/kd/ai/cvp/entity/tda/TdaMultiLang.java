/*
 * Holds the validation messages for the open-platform plan endpoints. Each one is loaded through
 * ResManager.loadKDString with its own resource key and the ai-cvp-plugin project, with the
 * Chinese text as the default.
 */
package kd.ai.cvp.entity.tda;

import kd.bos.dataentity.resource.ResManager;

/**
 * 差异分析方案开放平台接口的参数校验提示
 */
public class TdaMultiLang {
    /**
     * These are instance fields, not constants, so all fourteen messages are loaded each time a
     * TdaMultiLang is constructed.
     */
    public String TdaValidateNameIsEmpty = ResManager.loadKDString("方案名称不能为空，请检查调用信息。", "TdaMultiLang_0", "ai-cvp-plugin");
    public String TdaValidateNumberExist = ResManager.loadKDString("方案编码已存在，请更换编码。", "TdaMultiLang_1", "ai-cvp-plugin");
    public String TdaValidateDefaultBusinessObjectNumberExistData = ResManager.loadKDString("默认业务对象已存在差异分析方案，请填写业务对象编码。", "TdaMultiLang_2", "ai-cvp-plugin");
    public String TdaValidateNumberIsEmpty = ResManager.loadKDString("方案编码不能为空，请检查调用信息。", "TdaMultiLang_3", "ai-cvp-plugin");
    public String TdaValidateNotFoundDataByNumber = ResManager.loadKDString("未找到该编码的差异分析方案，请核实后再试。", "TdaMultiLang_4", "ai-cvp-plugin");
    public String TdaValidateBusinessObjectNumberIsEmpty = ResManager.loadKDString("业务对象编码不能为空，请检查调用信息。", "TdaMultiLang_5", "ai-cvp-plugin");
    public String TdaValidateBusinessObjectNumberNotExist = ResManager.loadKDString("业务对象不存在，请核实后再试。", "TdaMultiLang_6", "ai-cvp-plugin");
    public String TdaValidateBusinessObjectNumberExistData = ResManager.loadKDString("该业务对象已存在差异分析方案，请重新选择。", "TdaMultiLang_7", "ai-cvp-plugin");
    /**
     * Resource keys run from TdaMultiLang_0 to TdaMultiLang_13 in declaration order, so a new
     * message needs its own unused key.
     */
    public String TdaValidateFieldIsAorB = ResManager.loadKDString("field只能为A或B。", "TdaMultiLang_8", "ai-cvp-plugin");
    public String TdaValidateIsSysIs1or0 = ResManager.loadKDString("isSys只能为0或1。", "TdaMultiLang_9", "ai-cvp-plugin");
    public String TdaValidateSupportEntityIs1or0 = ResManager.loadKDString("supportEntity只能为0或1。", "TdaMultiLang_10", "ai-cvp-plugin");
    public String TdaValidateShowLevel2Is1or0 = ResManager.loadKDString("showLevel2只能为0或1。", "TdaMultiLang_11", "ai-cvp-plugin");
    public String TdaValidateEntryEntityIsNotStandardJson = ResManager.loadKDString("entryEntity不是标准的JSON格式。", "TdaMultiLang_12", "ai-cvp-plugin");
    /**
     * Code 0 passes this rule but matches no TdaPlanIgnore constant, so getKeyListByValue yields
     * no checkbox key for it.
     */
    public String TdaValidateMulignoreIs1or2or3 = ResManager.loadKDString("mulignore只能为逗号分隔的0、1、2、3。", "TdaMultiLang_13", "ai-cvp-plugin");
}
