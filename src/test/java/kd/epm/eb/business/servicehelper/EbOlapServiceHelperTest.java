/*
 * Tests batch writes to an OLAP table and reads them back. The saveInfo and selectInfo helpers
 * describe the same two dimensions and the fmoney measure. A batch save runs open, add, flush and
 * close. queryData returns the stored cells keyed by their members joined with "!!" in dimension
 * order.
 */
package kd.epm.eb.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import org.junit.jupiter.api.Test;

class EbOlapServiceHelperTest {

    private static final List<String> DIMS = List.of("Entity", "Account");

    /**
     * With increment set, saved values are added to what the table already holds.
     */
    static SaveCommandInfo saveInfo(boolean increment) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.getDimensions().addAll(DIMS);
        info.getMeasures().add("fmoney");
        info.setIncrement(increment);
        return info;
    }

    static SelectCommandInfo selectInfo() {
        SelectCommandInfo info = new SelectCommandInfo();
        info.getDimensions().addAll(DIMS);
        info.getMeasures().add("fmoney");
        return info;
    }

    @Test
    void batchSaveIsReadBackByQueryData() {
        EbBatchSave save = EbOlapServiceHelper.getBatchSave();
        save.open("T_BATCH", saveInfo(false));
        // This BgData value comes back rounded to ten decimals, 1.00000000005 becoming
        // 1.0000000001. The OlapData value 3.000000000005 below comes back unchanged.
        save.add(DIMS, new BgData(Map.of("Entity", "E1", "Account", "A1"), null), new BigDecimal("1.00000000005"));
        save.add(DIMS, new BgData(Map.of("Entity", "E1", "Account", "A2"), new BigDecimal("2")));
        save.add(DIMS.toArray(new String[0]), new OlapData(new String[]{"E2", "A1"}, new BigDecimal("3.000000000005")));
        save.add(DIMS.toArray(new String[0]), new String[]{"E2", "A2"}, new BigDecimal("4"));
        save.flush();
        // E3 is added after the last flush and is missing from the result, so close does not write
        // cells that are still pending.
        save.add(DIMS.toArray(new String[0]), new String[]{"E3", "A1"}, new BigDecimal("5"));
        save.close();

        assertEquals(Map.of("E1!!A1", new BigDecimal("1.0000000001"), "E1!!A2", new BigDecimal("2"),
                        "E2!!A1", new BigDecimal("3.000000000005"), "E2!!A2", new BigDecimal("4")),
                EbOlapServiceHelper.queryData(selectInfo(), "T_BATCH"));
        // The map returns an open reader under "cs" and its connection under "conn". The caller
        // closes both, the reader first.
        Map<String, Object> open = EbOlapServiceHelper.queryDataReByConn(selectInfo(), "T_BATCH");
        OlapDataReader reader = (OlapDataReader) open.get("cs");
        assertTrue(reader.next());
        ShrekOlapUtils.close(reader);
        ShrekOlapUtils.close((OlapConnection) open.get("conn"));
    }

    @Test
    void incrementAddsToTheStoredValueAndBadInputIsRefused() {
        // Two increment runs each add 2.5, which leaves 5.0 stored.
        for (int i = 0; i < 2; i++) {
            EbBatchSave save = new EbBatchSave();
            save.open("T_INC", saveInfo(true));
            save.add(DIMS.toArray(new String[0]), new String[]{"E1", "A1"}, new BigDecimal("2.5"));
            save.flush();
            save.close();
        }
        assertEquals(Map.of("E1!!A1", new BigDecimal("5.0")), EbOlapServiceHelper.queryData(selectInfo(), "T_INC"));

        // An empty table name or null save info is refused at open. A null select info gives an
        // empty map.
        assertThrows(KDBizException.class, () -> new EbBatchSave().open("", saveInfo(false)));
        assertThrows(KDBizException.class, () -> new EbBatchSave().open("T_INC", null));
        assertTrue(EbOlapServiceHelper.queryData(null, "T_INC").isEmpty());
    }
}
