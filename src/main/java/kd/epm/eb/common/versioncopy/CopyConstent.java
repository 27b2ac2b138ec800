package kd.epm.eb.common.versioncopy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 版本复制常量
 */
public interface CopyConstent {

    /** 复制表达式或指标过滤已确定的维度，不再按所选成员过滤 */
    List<String> DEFAULT_FILTER_DIM = Collections.unmodifiableList(Arrays.asList(
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Metric.getNumber()));

    /** 数据锁定检查的维度 */
    List<String> CHECK_LOCK_DIM = Collections.unmodifiableList(Arrays.asList(
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber()));
}
