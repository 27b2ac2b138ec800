package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * A data-gather collect scheme: where the gathered data comes from.
 */
public class DataGatherCollectScheme implements Serializable {

    private final DataGatherGLGather glGather = new DataGatherGLGather();

    public DataGatherGLGather getGlGather() {
        return glGather;
    }
}
