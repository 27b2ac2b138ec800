package kd.epm.eb.common.utils;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CacheServiceHelper {

    /** Drops the host's cached rows of the entity, so the next read goes to the database. */
    public static void clearEntityCache(String entity) {
        BusinessDataServiceHelper.removeCache(entity);
    }
}
