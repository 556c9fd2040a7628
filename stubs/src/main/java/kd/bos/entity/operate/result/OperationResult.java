/* Stand-in of the kd.bos platform: the outcome of an operation with its validation errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** Host part: the validation errors that stopped the operation. */
    public List<String> getErrors() {
        return errors;
    }
}
