/*
 * Draws single or batch long ids from the database id generator under the "epm" key.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;

/**
 * 全局 id 生成
 */
public class GlobalIdUtil {

    public static Long genGlobalLongId() {
        return DB.genLongId("epm");
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genLongIds("epm", count);
    }
}
