/*
 * Reads, writes and deletes rows of the eb_receive_data entity, scoped by a batch id and a tenant
 * key, with entity number and optional origin ids narrowing the match. Callers share the one
 * instance from getInstance. Most methods first run check methods that pass null, zero or blank
 * arguments to BusinessTipUtils, then build a QFilter chain and query through QueryServiceHelper.
 * Every tenant filter goes through getTenantString first, so "t01:zone" and "t01" select the same
 * rows. The EbReceiveData methods wrap each result row with EbReceiveData.load, and save and
 * delete both clear the eb_receive_data entity cache after changing data.
 */
package kd.epm.eb.business.erp.receive;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 关联集成数据
 *
 */
public class EbReceiveDataService {

    /**
     * Created eagerly; the class has no instance fields, so one shared object serves all callers.
     */
    private static final EbReceiveDataService INSTANCE = new EbReceiveDataService();

    public static EbReceiveDataService getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private EbReceiveDataService() {
    }

    /**
     * Keeps the text before the first colon, e.g. "t01:zone" gives "t01". A null or blank string,
     * or one without a colon, comes back unchanged.
     */
    public String getTenantString(String tenantinfoString) {
        if(StringUtils.isNotBlank(tenantinfoString) && tenantinfoString.contains(":")) {
            return tenantinfoString.substring(0, tenantinfoString.indexOf(":"));
        }
        return tenantinfoString;
    }

    /**
     * True when at least one row carries this batch id and tenant key, whatever its entity number.
     */
    public boolean exists(Long batchIdLong, String tenantString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)));
        
        return QueryServiceHelper.exists("eb_receive_data", qFilter.toArray());
    }

    /**
     * The batch id arrives as a string and goes through Long.valueOf, so a null or non-numeric
     * value throws NumberFormatException before the checks run. Cutting the tenant here and again
     * in the overload gives the same key.
     */
    public boolean exists(McSchemeNoticeBean mcSchemeNoticeBean) {
        return exists(Long.valueOf(mcSchemeNoticeBean.getBatchId()), getTenantString(mcSchemeNoticeBean.getTenantinfo()));
    }

    /**
     * All five arguments are checked, and the filter adds the origin business id, so at most the
     * matching row for that id is returned, or null when none matches.
     */
    public DynamicObject queryDynamicObject(Long batchIdLong, String tenantString, String entitynumberString, Long originBizIdLong, String selectFieldString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);
        checkOriginBizIdLongNullOrZero(originBizIdLong);
        
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)))
            .and(new QFilter("entitynumber", "=", entitynumberString))
            .and(new QFilter("originbizid", "=", originBizIdLong));
        
        return QueryServiceHelper.queryOne("eb_receive_data", selectFieldString, qFilter.toArray());
    }

    /**
     * A null origin id leaves its term out, so three nulls return every row for the batch, tenant
     * and entity number. A zero id is not skipped here and adds an "= 0" term, unlike the list
     * overload below.
     */
    public DynamicObjectCollection queryDynamicObjectCollection(Long batchIdLong, String tenantString, String entitynumberString, Long origindimensionnidLong,
        Long originviewidLong, Long originpropidLong, String selectFieldString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);
        
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)))
            .and(new QFilter("entitynumber", "=", entitynumberString));
        
        if(origindimensionnidLong != null) {
            qFilter = qFilter.and(new QFilter("origindimensionnid", "=", origindimensionnidLong));
        }
        
        if(originviewidLong != null) {
            qFilter = qFilter.and(new QFilter("originviewid", "=", originviewidLong));
        }
        
        if(originpropidLong != null) {
            qFilter = qFilter.and(new QFilter("originpropid", "=", originpropidLong));
        }
        
        return QueryServiceHelper.query("eb_receive_data", selectFieldString, qFilter.toArray());
    }


    /**
     * No check methods run here, so the arguments go straight into the filter. The result is
     * copied into an array, and a null collection gives null.
     */
    public DynamicObject[] queryAllDynamicObjectCollection(Long batchIdLong, String tenantString, String entitynumberString,String selectFieldString){
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
                .and(new QFilter("tenant", "=", getTenantString(tenantString)))
                .and(new QFilter("entitynumber", "=", entitynumberString));
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_receive_data", selectFieldString, qFilter.toArray());
        return collection == null ? null : collection.toArray(new DynamicObject[0]);
    }
    /**
     * Passes null for all three origin ids, so no origin term is added.
     */
    public DynamicObjectCollection queryDynamicObjectCollection(Long batchIdLong, String tenantString, String entitynumberString, String selectFieldString) {
        
        return queryDynamicObjectCollection(batchIdLong, tenantString, entitynumberString, null, null, null, selectFieldString);
    }

    /**
     * Uses the same filter and checks as queryDynamicObject, but wraps the row with
     * EbReceiveData.load; no match gives null.
     */
    public EbReceiveData queryEbReceiveData(Long batchIdLong, String tenantString, String entitynumberString, Long originBizIdLong, String selectFieldString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);
        checkOriginBizIdLongNullOrZero(originBizIdLong);
        
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)))
            .and(new QFilter("entitynumber", "=", entitynumberString))
            .and(new QFilter("originbizid", "=", originBizIdLong));
        
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_receive_data", selectFieldString, qFilter.toArray());
        return dynamicObject == null ? null : EbReceiveData.load(dynamicObject);
    }
    
    /**
     * The optional qFilter is ANDed after the batch, tenant and entity-number terms, and null adds
     * nothing. A null or empty result gives Collections.emptyList(), which cannot be modified, so
     * callers must not add to it.
     */
    public List<EbReceiveData> queryEbReceiveDataList(Long batchIdLong, String tenantString, String entitynumberString, String selectFieldString, QFilter qFilter) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);
        
        QFilter resultFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)))
            .and(new QFilter("entitynumber", "=", entitynumberString));
        
        if(qFilter != null) {
            resultFilter = resultFilter.and(qFilter);
        }
        
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_receive_data", selectFieldString, resultFilter.toArray());
        if(CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }
        
        return dynamicObjectCollection.stream().map(item -> EbReceiveData.load(item)).collect(Collectors.toList());
    }

    /**
     * Builds the optional filter from the origin ids, skipping both null and zero. For example,
     * dimension 5, view 0 and prop 7 give "origindimensionnid = 5 and originpropid = 7". When all
     * three are skipped, qFilter stays null and the overload adds no extra term.
     */
    public List<EbReceiveData> queryEbReceiveDataList(Long batchIdLong, String tenantString, String entitynumberString, Long origindimensionnidLong, Long originviewidLong, Long originpropidLong, String selectFieldString) {
        QFilter qFilter = null;
        if(ObjUtils.notNullOrZero(origindimensionnidLong)) {
            qFilter = new QFilter("origindimensionnid", "=", origindimensionnidLong);
        }
        
        if(ObjUtils.notNullOrZero(originviewidLong)) {
            QFilter itemFilter = new QFilter("originviewid", "=", originviewidLong);
            if(qFilter == null) {
                qFilter = itemFilter;
            } else {
                qFilter = qFilter.and(itemFilter);
            }
        }
        
        if(ObjUtils.notNullOrZero(originpropidLong)) {
            QFilter itemFilter = new QFilter("originpropid", "=", originpropidLong);
            if(qFilter == null) {
                qFilter = itemFilter;
            } else {
                qFilter = qFilter.and(itemFilter);
            }
        }
        
        return queryEbReceiveDataList(batchIdLong, tenantString, entitynumberString, selectFieldString, qFilter);
    }

    /**
     * Looks a row up by its own id alone, with no batch or tenant scope; no match gives null.
     */
    public EbReceiveData queryEbReceiveData(Long receiveDataIdLong, String selectFieldString) {
        checkReceiveDataIdLongNullOrZero(receiveDataIdLong);
        checkSelectFieldStringBlank(selectFieldString);
        
        QFilter qFilter = new QFilter("id", "=", receiveDataIdLong);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_receive_data", selectFieldString, qFilter.toArray());
        if(dynamicObject == null) {
            return null;
        }
        
        return EbReceiveData.load(dynamicObject);
    }
    
    /**
     * Delegates with null origin ids, so the list covers the whole batch, tenant and entity
     * number.
     */
    public List<EbReceiveData> queryEbReceiveDataList(Long batchIdLong, String tenantString, String entitynumberString, String selectFieldString) {
        return queryEbReceiveDataList(batchIdLong, tenantString, entitynumberString, null, null, null, selectFieldString);
    }
    
    /**
     * Null and 0 both count as missing, and BusinessTipUtils decides what follows. The other check
     * methods follow the same pattern for their own argument.
     */
    public void checkBatchIdLongNullOrZero(Long batchIdLong) {
        if(ObjUtils.nullOrZero(batchIdLong)) {
            BusinessTipUtils.checkBatchIdLongNullOrZeroTip();
        }
    }
    
    public void checkSelectFieldStringBlank(String selectFieldString) {
        if(StringUtils.isBlank(selectFieldString)) {
            BusinessTipUtils.checkSelectFieldStringBlankTip();
        }
    }
    
    public void checkEntitynumberStringBlank(String entitynumberString) {
        if(StringUtils.isBlank(entitynumberString)) {
            BusinessTipUtils.checkEntitynumberStringBlankTip();
        }
    }
    
    public void checkOriginBizIdLongNullOrZero(Long originBizIdLong) {
        if(ObjUtils.nullOrZero(originBizIdLong)) {
            BusinessTipUtils.checkOriginBizIdLongNullOrZeroTip();
        }
    }
    
    public void checkTenantStringBlank(String tenantString) {
        if(StringUtils.isBlank(tenantString)) {
            BusinessTipUtils.checkTenantStringBlankTip();
        }
    }
    
    public void checkReceiveDataIdLongNullOrZero(Long receiveDataIdLong) {
        if(ObjUtils.nullOrZero(receiveDataIdLong)) {
            BusinessTipUtils.checkReceiveDataIdLongNullOrZeroTip();
        }
    }
    
    /**
     * Runs the caller's SQL once per parameter array as one batch on the epm database; the SQL
     * text and parameter order are the caller's. A null or empty list returns before touching the
     * database or the cache.
     */
    public void saveReceiveData(List<Object[]> sqlParamObjectArrayList, String sqlString) {
        if(CollectionUtils.isEmpty(sqlParamObjectArrayList)) {
            return;
        }
        DB.executeBatch(BgBaseConstant.epm, sqlString, sqlParamObjectArrayList);
        CacheServiceHelper.clearEntityCache("eb_receive_data");
    }

    /**
     * Deletes every row of this batch and tenant across all entity numbers, then clears the entity
     * cache as saveReceiveData does.
     */
    public void deleteReceiveData(Long batchIdLong, String tenantString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);

        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
                .and(new QFilter("tenant", "=", getTenantString(tenantString)));
        DeleteServiceHelper.delete("eb_receive_data", qFilter.toArray());
        CacheServiceHelper.clearEntityCache("eb_receive_data");

    }
}
