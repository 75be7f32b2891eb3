/*
 * Stand-in for the host platform's page cache: text values kept for one open form.
 */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
