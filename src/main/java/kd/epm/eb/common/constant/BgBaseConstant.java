/*
 * Holds the shared DBRoute for the epm route.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {

    public static final DBRoute epm = DBRoute.of("epm");
}
