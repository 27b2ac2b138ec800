package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 预算控制常量
 */
public class BgControlConstant {

    /**
     * 余额查询时不按"或"条件过滤、整页取同一成员的维度
     */
    public static final List<String> EXCLUDE_ORFILTER_DIMNUMBERS = Collections.unmodifiableList(
            Arrays.asList("Version", "DataType", "ChangeType", "AuditTrail", "Currency"));
}
