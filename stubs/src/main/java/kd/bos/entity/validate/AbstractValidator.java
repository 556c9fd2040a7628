/* Stand-in of the kd.bos platform: an operation's validator; the operation stops on any error it adds. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;

public abstract class AbstractValidator {
    protected String entityKey;
    private ValidateContext validateContext;
    private ExtendedDataEntity[] dataEntities;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    /** Host part: runs the validator on the entities and returns the errors it added. */
    public List<String> run(MainEntityType type, ExtendedDataEntity[] entities) {
        this.entityKey = type.getName();
        this.validateContext = new ValidateContext(type);
        this.dataEntities = entities;
        errors.clear();
        validate();
        return errors;
    }
}
