package kd.ai.cvp.opplugin;

import kd.ai.cvp.opplugin.validator.TdaPlanSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * Plugs into the save operation of a plan and prepares the businessobject field before validation,
 * so that TdaPlanSaveValidator can compare it across plans. FIELD_BUSINESSOBJECT is public, so
 * other code can use the same key.
 */
public class TdaPlanSaveOp extends AbstractOperationServicePlugIn {

    public static final String FIELD_BUSINESSOBJECT = "businessobject";

    /**
     * TdaPlanSaveValidator reads the business object, so it is loaded for the save operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(FIELD_BUSINESSOBJECT);
    }

    /**
     * A save fails for any plan whose business object another plan already uses.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TdaPlanSaveValidator());
    }
}
