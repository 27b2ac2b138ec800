/*
 * Writes cells into an OLAP cube in batches through one connection and one data writer, which must
 * be set up by open before add, flush and close are used. Every add fills a row array whose slot 0
 * is a ValuePair holding the cell value and whose later slots hold member numbers in the order of
 * the dimension list, then passes that array to the writer. The array is kept and reused while the
 * dimension count stays the same. Calls to add made before a successful open are ignored.
 */
package kd.epm.eb.business.servicehelper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.ValuePair;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * OLAP批量提交类
 * 批量新增和修改olap数据
 *
 */
public class EbBatchSave {
    public static final Log log = LogFactory.getLog(EbBatchSave.class);
    /**
     * 写入olap的数值最多保留10位小数
     */
    public static final int OLAPDATA_SCALA = 10;
    //连接
    private OlapConnection conn = null;

    private OlapConnection getConn() {
        return this.conn;
    }

    //立方写入
    private OlapDataWriter writer = null;

    private OlapDataWriter getWriter() {
        return this.writer;
    }

    //数据写入存储的对象
    private Object[] values = null;

    /**
     * 初始化写入操作
     *
     * @param cubecatalog 立方
     */
    public void open(String cubecatalog, SaveCommandInfo info) {
        if (StringUtils.isEmpty(cubecatalog)) {
            // Both checks throw before any connection is requested, so nothing has to be closed on
            // these failures.
            throw new KDBizException("cubecata is null.");
        }
        if (info == null) {
            throw new KDBizException("saveCommandInfo is null.");
        }

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-ebBatchSave-open");
        // Trace id codes are attached to info before the OlapCommand is built from it.
        ShrekIdCodeUtils.setTraceInfo(info, ShrekIdCodeUtils.getDefaultIdCodes(stats));
        stats.addInfo("end-ebBatchSave-open");
        log.info(stats.toString());

        // The connection is opened first and the writer is created from a command on it. A null
        // connection or writer ends in a KDBizException.
        this.conn = EbOlapServiceHelper.getOlapConnection(cubecatalog);
        if (getConn() != null) {
            getConn().Open();
            OlapCommand cmd = new OlapCommand(getConn(), info);
            this.writer = cmd.CreateWriter();
            if (getWriter() == null) {
                throw new KDBizException("olap dataWriter is null.");
            }
        } else {
            throw new KDBizException("olap Connection is null.");
        }
    }

    /**
     * 添加单值到批量提交对象
     *
     * @param dimensions 维度
     * @param data       单元格
     */
    public void add(List<String> dimensions, BgData data) {
        // Passes null so that the cell's own value is written.
        add(dimensions, data, null);
    }

    /**
     * 添加单值到批量提交对象
     *
     * @param dimensions 维度
     * @param data       单元格
     * @param value      单元格的值
     */
    public void add(List<String> dimensions, BgData data, Object value) {
        // Returns quietly when open has not succeeded or there is no cell.
        if (getConn() == null || getWriter() == null || data == null) {
            return;
        }
        if (value instanceof BigDecimal) {
            BigDecimal bigDecimal = (BigDecimal) value;
            // Scales above 10 are rounded half-up to 10, so 1.123456789012 becomes 1.1234567890;
            // smaller scales are left as they are.
            if (bigDecimal.scale() > OLAPDATA_SCALA) {
                value = bigDecimal.setScale(OLAPDATA_SCALA, BigDecimal.ROUND_HALF_UP);
            }
        }
        String dimNumber = null;
        // The row width is the dimension count plus one value slot, so 3 dimensions give 4 slots.
        // A new array is built only when the width changes; otherwise clear resets the old one.
        if (values == null || values.length != (dimensions.size() + 1)) {
            values = new Object[dimensions.size() + 1];
            values[0] = new ValuePair(null, null);
        } else {
            clear(values);
        }

        if (values[0] instanceof ValuePair) {
            ValuePair pair = (ValuePair) values[0];
            // An explicit value takes priority over the cell's own value.
            pair.setCurrentValue((null != value) ? value : data.getValue());
        }
        for (int i = 0, in = dimensions.size(); i < in; i++) {
            dimNumber = dimensions.get(i);
            // Each slot gets the cell's member number for that dimension, in the same order as the
            // dimensions list.
            values[i + 1] = data.getMemberNumber(dimNumber);
        }
        writer.setValues(values);
    }

    /**
     * 添加单值到批量提交对象
     *
     * @param dimensions 维度
     * @param data       单元格
     */
    public void add(String[] dimensions, OlapData data) {
        if (getConn() == null || getWriter() == null || dimensions == null || data == null) {
            return;
        }
        // The member numbers in data must be in the same order as dimensions.
        add(dimensions, data.getMemberNums(), data.getValue());
    }

    /**
     * 按维度成员编码添加单值到批量提交对象
     */
    public void add(String[] dimensions, String[] dimNumbers, BigDecimal value) {
        if (getConn() == null || getWriter() == null || dimensions == null || dimNumbers == null) {
            return;
        }
        if (values == null || values.length != (dimensions.length + 1)) {
            values = new Object[dimensions.length + 1];
            values[0] = new ValuePair(null, null);
        } else {
            clear(values);
        }

        if (values[0] instanceof ValuePair) {
            ValuePair pair = (ValuePair) values[0];
            // This overload does not round the scale, unlike the list-based add.
            pair.setCurrentValue(value);
        }
        // Copies dimensions.length numbers, so dimNumbers needs at least that many entries or
        // arraycopy throws.
        System.arraycopy(dimNumbers, 0, values, 1, dimensions.length);
        writer.setValues(values);
    }

    /**
     * 清空值
     */
    protected void clear(Object[] values) {
        // Keeps the ValuePair object in slot 0 but empties both its values, and nulls every member
        // slot.
        if (values == null || values.length == 0) {
            return;
        }
        if (values[0] instanceof ValuePair) {
            ValuePair pair = (ValuePair) values[0];
            pair.setInitValue(null);
            pair.setCurrentValue(null);
        }
        for (int i = 1, in = values.length; i < in; i++) {
            values[i] = null;
        }
    }

    /**
     * 批量提交
     */
    public void flush() {
        if (getWriter() != null) {
            // Skipped when open never created a writer.
            getWriter().flush();
        }
    }

    /**
     * 关闭链接
     */
    public void close() {
        if (getConn() != null) {
            // Only the connection is closed here; the writer has no close step of its own.
            getConn().Close();
        }
    }
}
