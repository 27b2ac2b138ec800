package kd.epm.eb.business.erp.quote;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 分配策略管理的-ERP集成中的取数策略关联引用
 *
 */

public class ErpDisSchemeQuote {

    private static final Log log = LogFactory.getLog(ErpDisSchemeQuote.class);

    /**
     * 查询viewId引用了哪些ERP策略和ERP 的方案Id
     * @param modelId  modelId，必填
     * @param strategyNum 具体的取数策略编码，必填
     * @param viewId 账期ID，可能为空
     * @param memberIds  具体的维度成员ID，必填
     * @return key: 引用的维度成员Id；value： 引用的方案Id
     */
    public static Map<Long, Set<Long>> queryQuote(Long modelId, String strategyNum, Long viewId, Set<Long> memberIds){
        // Never null: empty when a required argument is missing. A failed query is rethrown, so a
        // caller never takes a partial map for all references.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        try{
            if (IDUtils.isNull(modelId)
                || StringUtils.isEmpty(strategyNum)
                || memberIds == null || memberIds.isEmpty()) {
                return result;
            }

            // Member ids go in chunks of at most 1000, so each IN list stays bounded; every chunk
            // runs its own query and adds to the same map.
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(memberIds), 1000);
            for(List<Long> partition: partitions) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select t0.fschemeid,t0.fbizid,t0.fconfig from t_epbs_mc_sc_detail t0 inner join t_epbs_mc_disscheme t1 on t0.fschemeid = t1.fid");

                sqlBuilder.append(" where t1.fmodelid = ?", new Object[]{modelId});
                sqlBuilder.append(" and t0.fstrategynum = ?", new Object[]{strategyNum});
                sqlBuilder.appendIn(" and t0.fbizid", partition.toArray());

                try(DataSet dataSet = queryDataSet("queryErpQuote", sqlBuilder)) {
                    while (dataSet != null && dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // The view filter runs here, not in SQL: with viewId 123, an fconfig of
                        // "123!..." matches but "1234!..." does not, because of the "!" separator.
                        // A row without a config matches no view. With no view, every row counts.
                        if (IDUtils.isNotNull(viewId)) {
                            if (row.getString("fconfig") != null && row.getString("fconfig").startsWith(viewId + "!")) {
                                result.computeIfAbsent(row.getLong("fbizid"), k -> new HashSet<>(1)).add(row.getLong("fschemeid"));
                            }
                        } else {
                            result.computeIfAbsent(row.getLong("fbizid"), k -> new HashSet<>(1)).add(row.getLong("fschemeid"));
                        }
                    }
                }
            }
        }catch (Throwable ex) {
            log.error("", ex);
            throw ex;
        }
        return result;
    }

    /**
     * 在epm库上执行查询
     * @param algoKey       查询标识
     * @param sqlBuilder    sql
     * @return DataSet
     */
    public static DataSet queryDataSet(String algoKey, SqlBuilder sqlBuilder) {
        return DB.queryDataSet(algoKey, BgBaseConstant.epm, sqlBuilder);
    }

    /**
     * 查询策略里面是否有账期引用
     * @param modelId   modelId
     * @param viewId    账期ID
     * @return          true: 有  false: 无
     */
    public static boolean queryViewQuote(Long modelId, Long viewId){
        try{
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select t0.fconfig from t_epbs_mc_sc_detail t0 inner join t_epbs_mc_disscheme t1 on t0.fschemeid = t1.fid");

            sqlBuilder.append(" where t1.fmodelid = ?", new Object[]{modelId});
            sqlBuilder.append(" and t0.fstrategynum = ?", new Object[]{EbStrategyEnum.MEMBER.getNumber()});
            // Rows with fbizid 0 are excluded, so only references bound to a concrete business id
            // count.
            sqlBuilder.append(" and t0.fbizid <> ?", new Object[]{0L});

            try(DataSet dataSet = queryDataSet("queryErpQuote", sqlBuilder)) {
                while (dataSet != null && dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // A null viewId can never match, so the method returns false without checking
                    // any rows. A row without a config matches no view.
                    if (IDUtils.isNotNull(viewId)) {
                        if (row.getString("fconfig") != null && row.getString("fconfig").startsWith(viewId + "!")) {
                            return true;
                        }
                    }
                }
            }

        }catch (Throwable ex) {
            log.error("", ex);
            throw ex;
        }
        return false;
    }
}
