/*
 * Stand-in for the host platform's service factory: the session's schedule manager.
 */
package kd.bos.service;

import kd.bos.host.Session;

public class ServiceFactory {
    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        return Session.get().getScheduleManager();
    }
}
