/*
 * Stand-in for the host platform's data mutex: locks on a record for an operation, held by the
 * user who took them and kept as records of the host's lock entity (bos_mutexlock).
 */
package kd.bos.form.operate;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MutexHelper {
    private static final String LOCK = "bos_mutexlock";

    private MutexHelper() {
    }

    /** Takes the lock for the current user; false, with the reason, when another user holds it. */
    public static synchronized boolean require(IFormView view, String entityKey, Object pk, String operationKey, StringBuilder message) {
        long user = RequestContext.get().getCurrUserId();
        DynamicObject lock = lock(entityKey, String.valueOf(pk), operationKey);
        if (lock == null) {
            lock = BusinessDataServiceHelper.newDynamicObject(LOCK);
            lock.setPkValue(entityKey + "|" + pk + "|" + operationKey);
            lock.set("entitykey", entityKey);
            lock.set("datapk", String.valueOf(pk));
            lock.set("opkey", operationKey);
            lock.set("user", user);
            Store.save(lock);
        } else if (lock.getLong("user.id") != user) {
            message.append("locked by user ").append(lock.getLong("user.id"));
            return false;
        }
        return true;
    }

    /** Drops the lock on the record and operation, whoever holds it; none held is fine. */
    public static synchronized void release(String entityKey, String pk, String operationKey) {
        DynamicObject lock = lock(entityKey, pk, operationKey);
        if (lock != null) {
            Store.delete(LOCK, lock.getPkValue());
        }
    }

    private static DynamicObject lock(String entityKey, String pk, String operationKey) {
        List<DynamicObject> locks = Query.load(LOCK, new QFilter[] { new QFilter("entitykey", "=", entityKey),
                new QFilter("datapk", "=", pk), new QFilter("opkey", "=", operationKey) }, null);
        return locks.isEmpty() ? null : locks.get(0);
    }
}
