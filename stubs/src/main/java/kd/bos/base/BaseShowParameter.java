/*
 * Stand-in for the host platform's base-data show parameter: a bill parameter whose status is
 * read as the bill status (new for a form opened without a record).
 */
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    public BillOperationStatus getBillStatus() {
        return BillOperationStatus.valueOf(getStatus().name());
    }
}
