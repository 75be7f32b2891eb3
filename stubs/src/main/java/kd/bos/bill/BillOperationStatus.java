/*
 * Stand-in for the host platform's bill status of a show parameter: new, edit or view.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status as the client's form status value. */
    public int getValue() {
        return ordinal();
    }
}
