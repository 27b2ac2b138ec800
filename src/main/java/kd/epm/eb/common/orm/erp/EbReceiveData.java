package kd.epm.eb.common.orm.erp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of eb_receive_data: data received from ERP in a batch. Fields that the query did not
 * select stay null.
 */
public class EbReceiveData {

    private Long id;
    private Long batchId;
    private String tenant;
    private String entityNumber;
    private Long originBizId;
    private Long originDimensionId;
    private Long originViewId;
    private Long originPropId;

    public static EbReceiveData load(DynamicObject object) {
        EbReceiveData data = new EbReceiveData();
        data.id = getLong(object, "id");
        data.batchId = getLong(object, "batchid");
        data.tenant = getString(object, "tenant");
        data.entityNumber = getString(object, "entitynumber");
        data.originBizId = getLong(object, "originbizid");
        data.originDimensionId = getLong(object, "origindimensionnid");
        data.originViewId = getLong(object, "originviewid");
        data.originPropId = getLong(object, "originpropid");
        return data;
    }

    private static Long getLong(DynamicObject object, String field) {
        return object.containsProperty(field) ? object.getLong(field) : null;
    }

    private static String getString(DynamicObject object, String field) {
        return object.containsProperty(field) ? object.getString(field) : null;
    }

    public Long getId() {
        return id;
    }

    public Long getBatchId() {
        return batchId;
    }

    public String getTenant() {
        return tenant;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getOriginBizId() {
        return originBizId;
    }

    public Long getOriginDimensionId() {
        return originDimensionId;
    }

    public Long getOriginViewId() {
        return originViewId;
    }

    public Long getOriginPropId() {
        return originPropId;
    }
}
