// Stand-in for the host platform's multilingual text; the current language's text is its value.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get(Lang.get().name());
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
