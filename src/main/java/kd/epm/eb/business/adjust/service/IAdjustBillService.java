package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 调整单业务接口
 */

public interface IAdjustBillService {

    /**
     * 获取预算 key:调整维度组合key value: 期间、金额； <br/>
     *
     * @param adjustBill
     * @return
     */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill);

    /**
     * 保存调整模型预算数据
     *
     * @param adjustBill
     * @param isSubmit
     */
    void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit);

    /**
     * 保存业务模型预算数据
     *
     * @param adjustBill
     * @param isAudit
     */
    void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit);

    /**
     * 查询出图品所需要的全维度预算数据
     * @param adjustBill
     * @return {@link CompareDataPojo}
     */
    List<CompareDataPojo> getCompareDataList(AdjustBill adjustBill);

    /**
     * 全维度预算余额查询
     * @param adjustBill
     * @param compareDataList
     * @return {@link IBudgetBalance} 集合
     */
    Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill, List<CompareDataPojo> compareDataList);
}
