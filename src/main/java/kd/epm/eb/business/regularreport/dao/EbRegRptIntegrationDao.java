/*
 * Singleton data access for eb_integration_regrpt records, covering loads, queries, existence
 * checks, status updates, duplicate-number checks, deletion and copying. Deletion removes sheet
 * rows, entity references and the header inside one transaction block, then deletes attachments
 * after that block closes. Copying clones the header and gives it a new id, a unique "copy" number
 * and name, and draft status. It saves the header with its entity references, sheets and default
 * formula scheme in one transaction block, then copies attachments afterwards.
 */
package kd.epm.eb.business.regularreport.dao;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.common.regularreport.enums.StatusEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * @description 定期上报调整集成
 */
public class EbRegRptIntegrationDao {

    private static final String ENTITY_NAME = "eb_integration_regrpt";
    private static final Log log = LogFactory.getLog(EbRegRptIntegrationDao.class);

    //复制后,名称和编码的最大长度
    private static final int MAX_NUMBER_COUNT = 50;

    /**
     * Holder class: the instance is created when getInstance first touches InnerClass.
     */
    private static class InnerClass {
        private static final EbRegRptIntegrationDao instance = new EbRegRptIntegrationDao();
    }

    public static EbRegRptIntegrationDao getInstance() {
        return InnerClass.instance;
    }

    private EbRegRptIntegrationDao() {

    }

    /**
     * 1.1 单条加载,传ID值
     *
     * @param id
     * @return
     */
    public DynamicObject loadSingle(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
    }

    /**
     * 1.2 查询单个数据
     *
     * @param selectFields 查询字段
     * @param filters      查询数据的过滤条件
     * @return
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject dy = QueryServiceHelper.queryOne(ENTITY_NAME, selectFields, filters);
        return dy;
    }

    /**
     * 1.3 验证数据是否存在
     *
     * @param qFilters
     * @return
     */
    public Boolean exists(QFilter[] qFilters) {
        boolean exists = QueryServiceHelper.exists(ENTITY_NAME, qFilters);
        return exists;
    }

    /**
     * 1.4 删除表数据
     *
     * @param pks
     */
    public void delete(Object[] pks) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_NAME), pks);
    }

    /**
     * 1.4 删除表数据
     *
     * @param ids
     */
    public void delete(List<Long> ids) {
        // Child rows are removed before the header. Any failure marks the transaction for rollback
        // and is rethrown as KDBizException carrying only the original message. Attachment
        // deletion runs only after the transaction block succeeds.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除定期上报调整集成子表
                RpaIntegrationSheetDao.getInstance().deleteByRpaIntegration(ids);
                // 删除定期上报调整集成实体列表
                RpaEntityRefDao.getInstance().deleteByRpaIntegration(ids);
                // 删除定期上报调整集成表头
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", QCP.in, ids)});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // 删除附件
        RegRptIntegrationAttachmentDao.getInstance().deleteAttachment(ids);
    }

    /**
     * 1.1 批量加载查询数据
     *
     * @param selectProperties 加载字段
     * @param qFilters         QFilter[] among them is the query filter
     * @return
     */
    public DynamicObject[] load(String selectProperties, QFilter[] qFilters) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                selectProperties, qFilters);
        return dynamicObjects;
    }

    public DynamicObjectCollection queryStatus(List<Long> ids) {
        // Returns plain query rows with only id and status for the given ids.
        String selectFields = "id,status";
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    public void updateStatus(RpaConstants.Status status, List<Long> pkIds) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // Loads only the fields being changed. Every found record gets the same status, current
        // user and timestamp, and all are saved in one call. Ids with no record are simply not in
        // the result.
        DynamicObject[] objs = BusinessDataServiceHelper.load(
                ENTITY_NAME,
                "id,status,modifier,modifytime",
                new QFilter[]{new QFilter("id", QCP.in, pkIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifytime", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 2.1 检查编码是否重复
     *
     * @param newNumber
     * @param modelId
     * @return
     */
    public boolean checkNumberExisted(String newNumber, Long modelId, Long id) {
        // Compares against other records of the same model, excluding the given id, and ignores
        // case; for example, "abc" matches an existing "ABC" and returns true.
        QFilter qf = new QFilter("model", QCP.equals, modelId)
                .and("id", QCP.not_equals, id);
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY_NAME, "number", qf.toArray());
        return schemes.stream()
                .anyMatch(scheme -> newNumber.equalsIgnoreCase(scheme.getString("number")));
    }

    /**
     * 2.2 复制定期上报调整集成
     *
     * @param id
     */
    public void copyRpaIntegration(Long id) {
        // 在上报调整表头表中复制数据
        DynamicObject oldRegRptIntegration = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        DynamicObject newRegRptIntegration = cloneDyn(oldRegRptIntegration);

        Set<String> numberSet = new HashSet<>(16);
        Set<String> nameSet = new HashSet<>(16);
        String oldNumber = oldRegRptIntegration.getString("number");
        String oldName = oldRegRptIntegration.getString("name");
        // Numbers longer than 44 characters (50 minus 6) are cut to their first 44 characters
        // before the ftlike query. The numbers and names of the matching rows then feed
        // getCopyName.
        String filterNumber = oldNumber.length() > MAX_NUMBER_COUNT - 6 ?
                oldNumber.substring(0, 44) : oldNumber;
        QFilter qfilter = new QFilter("number", "ftlike", filterNumber);
        //获取指定开头为number的所有编码拼接为set集合
        try (DataSet allData = QueryServiceHelper.queryDataSet(
                EbRegRptIntegrationDao.class.getName(), ENTITY_NAME,
                "name, number", new QFilter[]{qfilter}, null)) {
            while (allData.hasNext()) {
                final Row row = allData.next();
                numberSet.add(row.getString("number"));
                nameSet.add(row.getString("name"));
            }
        }
        Date now = TimeServiceHelper.now();
        // The copy gets a new global id, draft status, the current user as creator and modifier,
        // and one shared timestamp for creation and modification.
        Long newId = GlobalIdUtil.genGlobalLongId();
        newRegRptIntegration.set("id", newId);
        newRegRptIntegration.set("number", getCopyName(oldNumber, numberSet));
        newRegRptIntegration.set("name", getCopyName(oldName, nameSet));
        newRegRptIntegration.set("modifier", RequestContext.get().getUserId());
        newRegRptIntegration.set("creator", RequestContext.get().getUserId());
        newRegRptIntegration.set("modifytime", now);
        newRegRptIntegration.set("createtime", now);
        newRegRptIntegration.set("status", StatusEnum.DRAFT.getValue());

        // The header and its related rows are saved together, and any failure marks rollback, logs
        // the error and rethrows it as KDBizException. Attachments are copied only after this
        // block completes.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{newRegRptIntegration});
                // 复制定期上报调整集成实体列表表
                RpaEntityRefDao.getInstance().copy(id, newId);
                // 复制定期上报调整集成子表
                RpaIntegrationSheetDao.getInstance().copy(id, newId);
                // 复制公式方案，数据来源为【方案公式】
                RpaFormulaSchemeDao.getInstance().copyDefault(oldRegRptIntegration.getLong("model_id"), id, newId);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // 复制附件
        RegRptIntegrationAttachmentDao.getInstance().copyAttachment(id, newId);
    }

    /**
     * 连续复制名称判断
     *
     * @param name
     * @param nameSet
     * @return
     */
    private String getCopyName(String name, Set<String> nameSet) {
        // Tries name+"copy", then name+"copy1", name+"copy2" and so on, returning the first
        // candidate not in the set. For example, "Plan" with the set {"Plan", "Plancopy"} gives
        // "Plancopy1". The loop runs at most set-size times, so an empty set returns the initial
        // empty string.
        String copyName = "";
        for (int i = 0; i < nameSet.size(); i++) {
            StringBuilder appendName = new StringBuilder("copy");

            StringBuilder preName = new StringBuilder(name);
            if (i > 0) {
                appendName.append(i);
            }
            // Keeps the total at 50 characters or fewer by cutting the base; a 48-character name
            // with suffix "copy1" (53 > 50) keeps its first 45 characters followed by "copy1".
            copyName = name.length() + appendName.length() > MAX_NUMBER_COUNT ?
                    preName.substring(0, MAX_NUMBER_COUNT - appendName.length()) + appendName :
                    preName.append(appendName).toString();
            if (!nameSet.contains(copyName)) {
                return copyName;
            }
        }
        return copyName;
    }

    /**
     * 克隆动态属性
     *
     * @param oldDyb
     * @return
     */
    public DynamicObject cloneDyn(DynamicObject oldDyb) {
        // Clones the loaded object with CloneUtils, so the caller can overwrite its id, number and
        // name and save it as a separate record.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        return (DynamicObject) cloneUtils.clone(oldDyb);
    }
}
