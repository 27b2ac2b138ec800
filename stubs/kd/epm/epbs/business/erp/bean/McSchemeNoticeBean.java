// Stand-in for the group-control product's scheme notice: the batch and tenant of data sent from ERP.
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McSchemeNoticeBean implements Serializable {

    private String batchId;
    private String tenantinfo;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getTenantinfo() {
        return tenantinfo;
    }

    public void setTenantinfo(String tenantinfo) {
        this.tenantinfo = tenantinfo;
    }
}
