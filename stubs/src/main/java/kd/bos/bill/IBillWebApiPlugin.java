/* Stand-in of the kd.bos platform: a bill web API plug-in, called by its api number (metadata "webapis"). */
package kd.bos.bill;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }

    default void doAICommand(AICommandEvent e) {
    }
}
