/* Stand-in of the kd.bos platform: the value of a multi-language text field (one language here). */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }

    /** The number of languages holding a text. */
    public int size() {
        return getLocaleValue() == null || getLocaleValue().isEmpty() ? 0 : 1;
    }
}
