// Stand-in for the host platform's language enum; the current language is Simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW;

    public static Lang get() {
        return zh_CN;
    }
}
