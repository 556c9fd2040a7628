/* Stand-in of the kd.bos platform: an AI command sent to a bill web API, with the result to fill. */
package kd.bos.bill.events;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public class AICommandEvent {
    private final Command command;
    private final ApiResult result = new ApiResult();

    public AICommandEvent(Map<String, Object> parameter) {
        this.command = new Command(parameter);
    }

    public Command getCommand() {
        return command;
    }

    public ApiResult getResult() {
        return result;
    }

    /** The command and its parameters. */
    public static class Command {
        private final Map<String, Object> parameter;

        Command(Map<String, Object> parameter) {
            this.parameter = parameter;
        }

        public Map<String, Object> getParameter() {
            return parameter;
        }
    }
}
