/*
 * Stand-in for the host platform's inline style of a shown form: its height and width.
 */
package kd.bos.form;

public class StyleCss {
    public void setHeight(String height) {
    }

    public void setWidth(String width) {
    }
}
