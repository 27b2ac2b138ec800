package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 预算基础常量
 */
public class BgBaseConstant {

    /**
     * epm 库路由
     */
    public static final DBRoute epm = DBRoute.of("epm");
}
