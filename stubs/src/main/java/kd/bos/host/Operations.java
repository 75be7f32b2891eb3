/*
 * Host stand-in: the work of the operations that change a record: save, submit, audit,
 * unaudit, enable, disable and delete (a bill already audited is not submitted). Other keys
 * have no work of their own.
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

public final class Operations {
    private Operations() {
    }

    /** Why the operation may not run on the record (an audited record cannot be submitted), or null. */
    public static String refusal(DynamicObject data, String key) {
        boolean audited = data.getDataEntityType().getProperty("billstatus") != null && "C".equals(data.getString("billstatus"));
        return "submit".equals(key) && audited ? "已审核的单据不能提交。" : null;
    }

    /** Does the operation's work on the record and says whether the key has any. */
    public static boolean work(DynamicObject data, String key) {
        String status = data.getDataEntityType().getProperty("billstatus") != null ? "billstatus"
                : data.getDataEntityType().getProperty("status") != null ? "status" : null;
        switch (key) {
            case "save":
                if (status != null && Values.isNull(data.get(status))) {
                    data.set(status, "A");
                }
                break;
            case "submit":
                setIf(data, status, "B");
                break;
            case "audit":
                setIf(data, status, "C");
                break;
            case "unaudit":
                setIf(data, status, "A");
                break;
            case "enable":
                data.set("enable", "1");
                break;
            case "disable":
                data.set("enable", "0");
                break;
            case "delete":
                Store.delete(data.getDataEntityType().getName(), data.getPkValue());
                return true;
            default:
                return false;
        }
        Store.save(data);
        return true;
    }

    private static void setIf(DynamicObject data, String field, String value) {
        if (field != null) {
            data.set(field, value);
        }
    }
}
