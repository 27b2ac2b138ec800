/*
 * Copies one eb_receive_data row into a plain object. load reads four fields through helpers that
 * return null for any field the DynamicObject does not carry, so the same loader serves queries
 * that select different field lists.
 */
package kd.epm.eb.common.orm.erp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of eb_receive_data: data received from ERP in a batch. Fields that the query did not
 * select stay null.
 */
public class EbReceiveData {

    private Long id;
    private Long batchId;
    private String entityNumber;
    private Long originBizId;

    /**
     * No field is required; an object from a query that omits id still loads, with id null.
     */
    public static EbReceiveData load(DynamicObject object) {
        EbReceiveData data = new EbReceiveData();
        data.id = getLong(object, "id");
        data.batchId = getLong(object, "batchid");
        data.entityNumber = getString(object, "entitynumber");
        data.originBizId = getLong(object, "originbizid");
        return data;
    }

    private static Long getLong(DynamicObject object, String field) {
        // A field is read only when the object has it. An absent one gives null, so null means
        // "not selected" rather than a stored value.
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

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getOriginBizId() {
        return originBizId;
    }
}
