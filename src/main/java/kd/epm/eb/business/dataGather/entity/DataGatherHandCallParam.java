package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * The parameters of a data-gather run that a user started by hand.
 */
public class DataGatherHandCallParam implements Serializable {
}
