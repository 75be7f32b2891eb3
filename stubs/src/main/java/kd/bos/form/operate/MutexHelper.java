/*
 * Stand-in for the host platform's data mutex: locks on a record for an operation, held in
 * memory by the user who took them.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

public class MutexHelper {
    private static final Map<String, Long> LOCKS = new HashMap<>();

    private MutexHelper() {
    }

    /** Takes the lock for the current user; false, with the reason, when another user holds it. */
    public static synchronized boolean require(IFormView view, String entityKey, Object pk, String operationKey, StringBuilder message) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(key(entityKey, String.valueOf(pk), operationKey), user);
        if (holder != null && holder != user) {
            message.append("locked by user ").append(holder);
            return false;
        }
        return true;
    }

    /** Drops the lock on the record and operation, whoever holds it; none held is fine. */
    public static synchronized void release(String entityKey, String pk, String operationKey) {
        LOCKS.remove(key(entityKey, pk, operationKey));
    }

    private static String key(String entityKey, String pk, String operationKey) {
        return entityKey + "|" + pk + "|" + operationKey;
    }
}
