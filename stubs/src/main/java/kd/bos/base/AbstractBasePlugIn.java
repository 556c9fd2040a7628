/* Stand-in of the kd.bos platform: a plug-in of a base-data bill. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
