// Stand-in for the host platform's multilingual text: a map from language to text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    void setItem(String lang, String value);
}
