package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The general-ledger part of a collect scheme.
 */
public class DataGatherGLGather implements Serializable {

    /** General-ledger period id to the budget period number it is gathered into. */
    private final Map<Long, String> ebGLYearPeriodMap = new HashMap<>(16);

    public Map<Long, String> getEbGLYearPeriodMap() {
        return ebGLYearPeriodMap;
    }
}
