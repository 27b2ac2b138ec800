package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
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
        SaveCommandInfo info = new SaveCommandInfo();
        info.getDimensions().addAll(java.util.Arrays.asList(dimensionNums));
        info.getMeasures().add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        info.setIncrement(true);
        ShrekIdCodeUtils.setTraceInfo(info, idCodes);
        OlapConnection conn = ConnectionManager.getInstance().getConnection(cube, cube);
        conn.Open();
        OlapDataWriter writer = new OlapCommand(conn, info).CreateWriter();
        SaveDataContext context = OlapContext.takeSaveDataContext();
        log.info("olap save model=" + model.getNumber() + ", cube=" + cube + ", event=" + (context == null ? null : context.getEvent()));
        return new IShrekSave() {
            @Override
            public void add(String[] metas, BigDecimal value) {
                Object[] row = new Object[metas.length + 1];
                row[0] = value;
                System.arraycopy(metas, 0, row, 1, metas.length);
                writer.setValues(row);
            }

            @Override
            public void close() {
                try {
                    writer.flush();
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
        };
    }
}
