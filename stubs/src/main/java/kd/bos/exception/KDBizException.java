/*
 * Stand-in for the host platform's business exception: a rule of the business refuses the
 * action, with the message a person sees.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
