/*
 * Stand-in for the host platform's condition of a data range: kept as JSON, of which the
 * plugins read the readable description.
 */
package kd.bos.entity.botp;

public class CRCondition {
    private String exprDesc;

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
