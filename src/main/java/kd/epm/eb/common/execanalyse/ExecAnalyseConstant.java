package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 执行分析常量
 */
public class ExecAnalyseConstant {

    /** 按列类型补充取值成员的维度：页面上没有成员时也保留 */
    public static final Collection<String> NOT_REMOVE_PAGE_DIMS = Collections.unmodifiableList(Arrays.asList(
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber()));
}
