/*
 * Gives each new OCR plan record a generated number. After new data is created, it writes OCRPLAN-
 * followed by the current epoch milliseconds into the number field. Any failure is shown as an
 * error and logged.
 */
package kd.ai.cvp.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OcrPlanCodeRulePlugin extends AbstractBasePlugIn{
	private static Log log = LogFactory.getLog(OcrPlanCodeRulePlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			log.info("OcrPlanCodeRulePlugin operation start");
			long number = new Date().getTime();
			this.getModel().setValue("number", "OCRPLAN-"+number);
			log.info("OcrPlanCodeRulePlugin operation start");
		} catch (Exception ex) {
			this.getView().showErrMessage(ex.getMessage(), ResManager.loadKDString("方案单据获取编码异常", "OcrPlanCodeRulePlugin_0", "ai-cvp-plugin", new Object[0]));
			log.error("OcrPlanCodeRulePlugin operation Exception:"+ex.getMessage(),ex);
		}
		
	}

}
