/*
 * Loads a single eb_dataset record by id through BusinessDataServiceHelper.loadSingle.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据集（eb_dataset）的读取
 */
public class DatasetServiceHelper {

    public static DynamicObject loadDatasets(Long datasetId) {
        return BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
    }
}
