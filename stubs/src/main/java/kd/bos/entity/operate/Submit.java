/*
 * Stand-in for the host platform's submit operation.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey) {
        super(operateKey);
    }
}
