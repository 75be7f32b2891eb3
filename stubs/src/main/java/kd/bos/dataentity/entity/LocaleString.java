/*
 * Stand-in for the host platform's localized text: the text in the current language.
 */
package kd.bos.dataentity.entity;

public class LocaleString {
    private String localeValue;

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
