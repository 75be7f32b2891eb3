/*
 * Stand-in for the other planning module's step result: the value a calculation log stores
 * for a step that succeeded.
 */
package kd.mpscmm.msplan.mrp.common.enums;

public enum ResultEnum {
    SUCCESS("1");

    private final String value;

    ResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
