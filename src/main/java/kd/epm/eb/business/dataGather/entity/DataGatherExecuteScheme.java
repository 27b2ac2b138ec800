package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * The data-gather execution scheme that a run belongs to.
 */
public class DataGatherExecuteScheme implements Serializable {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
