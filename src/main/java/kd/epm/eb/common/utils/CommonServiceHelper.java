package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 公共服务方法
 */
public class CommonServiceHelper {

    /**
     * 异常的堆栈文本
     */
    public static String getStackTraceStr(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
