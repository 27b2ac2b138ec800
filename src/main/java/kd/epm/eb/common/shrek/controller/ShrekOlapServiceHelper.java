/*
 * Opens an incremental olap writer on a dataset's cube and logs the model, the cube and the save
 * event it serves.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 数据集立方的写入
 */
public class ShrekOlapServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekOlapServiceHelper.class);

    /**
     * 增量写入器：每个值加到按 dimensionNums 顺序的成员所在单元格上，关闭时提交
     */
    public static IShrekSave saveDataByIncrement(Model model, Dataset dataset, String[] dimensionNums, String[] idCodes) {
        String cube = ShrekOlapUtils.getCubeNumber(dataset);
        // Increment is fixed to true, so each written value adds to what the cell already holds.
        // The caller must close the returned writer for the values to be committed.
        IShrekSave save = ShrekOlapUtils.openWriter(cube, java.util.Arrays.asList(dimensionNums), true, idCodes);
        SaveDataContext context = OlapContext.takeSaveDataContext();
        // When no save context is present, the event is logged as null.
        log.info("olap save model=" + model.getNumber() + ", cube=" + cube + ", event=" + (context == null ? null : context.getEvent()));
        return save;
    }
}
