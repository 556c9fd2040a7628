/*
 * Prepares the save operation for classifier records. It asks the platform to load the classifier
 * method, the template-info entries and their row fields, and then attaches
 * ClassifierSaveValidator to check those values before the save goes ahead.
 */
package kd.ai.cvp.opplugin;

import kd.ai.cvp.opplugin.validator.ClassifierSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ClassifierSaveOp extends AbstractOperationServicePlugIn {

    public static final String FIELD_CLASSIFIERMETHOD = "classifier_method";
    public static final String FIELD_TEMPLATEINFOS = "template_infos";
    public static final String FIELD_INCLUDED_TEMPLATE = "included_template";
    public static final String FIELD_KEYOWORD = "keyoword";
    public static final String FIELD_DOCTYPENAME = "doctypename";
    public static final String FIELD_CLSDESC = "clsdesc";
    public static final String FIELD_SEQ = "seq";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(FIELD_CLASSIFIERMETHOD);
        e.getFieldKeys().add(FIELD_TEMPLATEINFOS);
        e.getFieldKeys().add(FIELD_INCLUDED_TEMPLATE);
        e.getFieldKeys().add(FIELD_KEYOWORD);
        e.getFieldKeys().add(FIELD_DOCTYPENAME);
        e.getFieldKeys().add(FIELD_CLSDESC);
        e.getFieldKeys().add(FIELD_SEQ);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ClassifierSaveValidator());
    }
}
