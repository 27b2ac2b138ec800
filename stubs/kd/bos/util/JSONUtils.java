// Stand-in for the host platform's JSON helpers, over fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;
import java.io.IOException;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
