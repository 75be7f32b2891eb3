/*
 * Stand-in for the host platform's request context: the current user and org, set by the
 * runner's "user" command.
 */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L, 1L);
    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
