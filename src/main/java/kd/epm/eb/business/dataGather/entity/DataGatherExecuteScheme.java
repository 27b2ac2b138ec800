package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * The data-gather execution scheme that a run belongs to.
 */
public class DataGatherExecuteScheme implements Serializable {
}
