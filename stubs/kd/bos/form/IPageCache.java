// Stand-in for the host platform's per-page cache of strings.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
