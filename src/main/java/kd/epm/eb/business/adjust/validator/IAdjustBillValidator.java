package kd.epm.eb.business.adjust.validator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.adjust.AdjustBill;

/**
 * Each check takes the adjust bill, a caller-supplied errorBillNos set that collects the numbers of
 * failing bills and an errorTips list for messages, and returns a boolean. validateOnOrderBill also
 * takes the ids of the bills selected with it, and validateAdjustGroupBalance takes a tolerance.
 */
public interface IAdjustBillValidator {

    /**
     * 数据权限控制、数据可见
     *
     * @param errorBillNos
     * @param errorTips
     * @return
     */
    boolean validateDimView(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips);

    /**
     * 校验一条记录中存在相同维度
     *
     * @param errorBillNos
     * @param errorTips
     * @param allowSameDims 允许相同维度组合
     * @return
     */
    boolean validateRowDimSame(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, boolean allowSameDims);

    /**
     * 校验维度整合规则
     *
     * @param adjustBill
     * @param errorBillNos
     * @param errorTips
     * @param auditTrail
     * @return
     */
    boolean validateDimRule(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, String auditTrail);

    /**
     * 校验占用或在途【变更率】
     *
     * @param adjustBill    调整单
     * @param errorBillNos  出错的单据号
     * @param errorTips     错误日志
     * @param selectBillIds 同批选中的调整单id
     * @param checkOnOrder  是否校验在途单据
     * @return
     */
    boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, Set<Long> selectBillIds, boolean checkOnOrder);

    /**
     * 校验维度锁定
     *
     * @param adjustBill
     * @param errorBillNos
     * @param errorTips
     * @param auditTrail
     * @return
     */
    boolean validateDimLock(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, String auditTrail);

    /**
     * 数据类型调整、调整期间调整、期间调整
     *
     * @param adjustBill
     * @param errorBillNos
     * @param errorTips
     * @return
     */
    boolean validateDataTypeAndPeriod(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips);

    /**
     * 校验调整组维度相同的行金额为0
     *
     * @param adjustBill
     * @param errorBillNos
     * @param errorTips
     * @return
     */
    boolean validateAdjustGroupBalance(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, BigDecimal toleranceValue);
}
