package kd.epm.eb.business.dataGather.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;

public class DataGatherCommon {

    /** The initial capacity of the collections a gather run fills. */
    public static int initSize = 16;

    /** Logs the message with the current time; level 0 is info, any other level an error. */
    public static void doLogWithTime(int level, String message, Log log) {
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " DataGather: " + message;
        if (level == 0) {
            log.info(text);
        } else {
            log.error(text);
        }
    }
}
