package kd.epm.eb.business.executeanalyse;

import java.util.Map;

import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 执行分析报表的自定义列：报表上注册的插件实现它，为待处理的行填充用户自定义列
 */
public interface IExecAnalyseColumnService {

    /**
     * @param analyseData 当前行（批量处理时为最后一行，结束时为 null）；待处理的行在 queryParameter.getTmpData() 中
     * @param balanceMap 控制 key → 余额
     */
    void fillDatas(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<String, IBudgetBalance> balanceMap);
}
