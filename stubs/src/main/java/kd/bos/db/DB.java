/*
 * Stand-in for the host platform's SQL access: runs on the host's H2 database (kd.bos.host.Sql).
 */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.Sql;

public class DB {
    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new DataSet(Sql.run(sql));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.run(sql, params));
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.run(sql);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.run(sql, params);
        return true;
    }
}
