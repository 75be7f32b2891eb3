/*
 * Stand-in for the host platform's database route; the stand-in has one database.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public DBRoute(String routeKey) {
    }
}
