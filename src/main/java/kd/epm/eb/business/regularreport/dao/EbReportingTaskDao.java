/*
 * Singleton data access for eb_reporting_task records that hands loads, single-row queries,
 * existence checks and deletion to the platform service helpers with the entity name fixed.
 * checkTaskByScheme reports whether any task's scheme field holds one of the given integration
 * ids.
 */
package kd.epm.eb.business.regularreport.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @description 定期上报任务
 */
public class EbReportingTaskDao {

    private static final String ENTITY_NAME = "eb_reporting_task";

    /**
     * Holder class: the single instance is created when getInstance first accesses InnerClass.
     */
    private static class InnerClass {
        private static final EbReportingTaskDao instance = new EbReportingTaskDao();
    }

    public static EbReportingTaskDao getInstance() {
        return InnerClass.instance;
    }

    private EbReportingTaskDao() {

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

    /**
     * 2.2 判断是否存在任务依赖当前的上报调整集成
     *
     * @param rpaIntegrationIds
     * @return
     */
    public boolean checkTaskByScheme(List<Long> rpaIntegrationIds) {
        // Returns true as soon as at least one task's scheme is in the given id list, using an
        // existence query rather than loading rows.
        QFilter qFilter = new QFilter("scheme", QCP.in, rpaIntegrationIds);
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }
}
