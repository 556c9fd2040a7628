/*
 * Records which business object a recognition plan syncs to full-text search and makes sure a
 * full-text sync configuration exists for that object. The plan's earlier registration is deleted
 * first, so each plan keeps exactly one row. The shared configuration is created only when no row
 * with the same four values exists, so several plans on the same object reuse one configuration.
 */
package kd.ai.cvp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 识别方案业务对象的全文检索数据同步配置
 */
public class DtsManage {

    private static final String SYN_BUSINESS = "cvp_plan_syn_business";

    private static final String DATA_SYNC_CONFIG = "data_sync_config";

    /**
     * 登记方案的业务对象（一个方案一个业务对象），并确保该业务对象有全文检索同步配置
     */
    public static void saveDtsCfg(long planId, String entityNumber) {
        // Delete-then-insert replaces the plan's earlier registration; the plan id is matched
        // against plannumber.
        DeleteServiceHelper.delete(SYN_BUSINESS, new QFilter[]{new QFilter("plannumber", "=", planId)});
        DynamicObject synBusiness = ORM.create().newDynamicObject(SYN_BUSINESS);
        synBusiness.set("plannumber", planId);
        synBusiness.set("entitynumber", entityNumber);
        QFilter configFilter = new QFilter("destinationtype", "=", "fulltext").and("region", "=", "cvpsearch")
            .and("businesstype", "=", "cvpsearch").and("entitynumber", "=", entityNumber);
        // Only the id is queried, just to test whether a matching configuration already exists.
        if (QueryServiceHelper.query(DATA_SYNC_CONFIG, "id", new QFilter[]{configFilter}).isEmpty()) {
            DynamicObject config = ORM.create().newDynamicObject(DATA_SYNC_CONFIG);
            config.set("destinationtype", "fulltext");
            config.set("region", "cvpsearch");
            config.set("businesstype", "cvpsearch");
            config.set("entitynumber", entityNumber);
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
        // The registration is saved last, after the configuration is known to exist.
        SaveServiceHelper.save(new DynamicObject[]{synBusiness});
    }
}
