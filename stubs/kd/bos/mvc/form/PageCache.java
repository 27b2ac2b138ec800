// Stand-in for the host platform's page cache: the strings one page keeps between requests.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
