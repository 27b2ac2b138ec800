package kd.epm.eb.business.adjust.validator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.adjust.AdjustBill;

/**
 * Each check takes the adjust bill, the set of dimensions to check and a caller-supplied errorInfo
 * list for messages, and returns a boolean. validateOnOrderBill also takes the ids of adjust bills
 * to exclude, and validateAdjustGroupBalance takes a balance amount.
 */
public interface IAdjustBillValidator {

    /**
     * 数据权限控制、数据可见
     *
     * @param dimensions
     * @param errorInfo
     * @return
     */
    boolean validateDimView(AdjustBill adjustBill, Set<String> dimensions, List<String> errorInfo);

    /**
     * 校验一条记录中存在相同维度
     *
     * @param dimensions
     * @param errorInfo
     * @param allowNoout 允许调拨
     * @return
     */
    boolean validateRowDimSame(AdjustBill adjustBill, Set<String> dimensions, List<String> errorInfo, boolean allowNoout);

    /**
     * 校验维度整合规则
     *
     * @param adjustBill
     * @param dimensions 需要生效的维度
     * @param errorInfo
     * @param operateKey
     * @return
     */
    boolean validateDimRule(AdjustBill adjustBill, Set<String> dimensions, List<String> errorInfo, String operateKey);

    /**
     * 校验占用或在途【变更率】
     *
     * @param adjustBill    调整单
     * @param dimensions    维度信息
     * @param errorInfo     错误日志
     * @param adjustBillIds 要排除的调整单id
     * @param result        是否刚好报错
     * @return
     */
    boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> dimensions, List<String> errorInfo, Set<Long> adjustBillIds, boolean result);

    /**
     * 校验维度锁定
     *
     * @param adjustBill
     * @param dimensions
     * @param errorInfo
     * @param operateKey
     * @return
     */
    boolean validateDimLock(AdjustBill adjustBill, Set<String> dimensions, List<String> errorInfo, String operateKey);

    /**
     * 数据类型调整、调整期间调整、期间调整
     *
     * @param adjustBill
     * @param dimensions
     * @param errorInfo
     * @return
     */
    boolean validateDataTypeAndPeriod(AdjustBill adjustBill, Set<String> dimensions, List<String> errorInfo);

    /**
     * 校验调整组维度相同的行金额为0
     *
     * @param adjustBill
     * @param dimensions
     * @param errorInfo
     * @return
     */
    boolean validateAdjustGroupBalance(AdjustBill adjustBill, Set<String> dimensions, List<String> errorInfo, BigDecimal errorBalance);
}
