/*
 * Tests the table helper that creates "t_eb_rows" entry tables for template columns and adds
 * columns to them. Results are checked through the database's field metadata. The columns helper
 * maps each field name to its data type.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

class ApplyTemplateHelperTest {

    private static Map<String, String> columns(String table) {
        return DB.getFieldInfo(new DBRoute("epm"), table).stream().collect(Collectors.toMap(FieldInfo::getFieldName, FieldInfo::getDataType));
    }

    @Test
    void rowTableIsRecreatedAndExtended() {
        BaseColumn amount = new BaseColumn("amt", "Amount", FieldTypeEnum.NumberField);
        // The table name is "t_eb_rows" plus the suffix, and each column gets an "f" prefix, so
        // amt becomes famt.
        assertEquals("t_eb_rows8601", ApplyTemplateHelper.createBillEntityTable(List.of(amount, new BaseColumn("memo", "Memo", FieldTypeEnum.TextField)), "8601", false));
        DB.execute(new DBRoute("epm"), "insert into t_eb_rows8601 (fentryid, famt) values (1, 2.5)");

        // The true flag recreates the table. The memo column and the inserted row are gone, and a
        // fbizplantabkey column is present.
        ApplyTemplateHelper.createBillEntityTable(List.of(amount), "8601", true);
        Map<String, String> columns = columns("t_eb_rows8601");
        assertTrue(columns.containsKey("famt") && columns.containsKey("fbizplantabkey"));
        assertFalse(columns.containsKey("fmemo"));
        assertFalse(DB.queryDataSet("test", new DBRoute("epm"), "select fentryid from t_eb_rows8601").hasNext());

        // Columns are appended to an existing table with the same prefix, giving fqty and fday.
        ApplyTemplateHelper.addColumnsToEntryTable(List.of(new BaseColumn("qty", "Qty", FieldTypeEnum.IntField),
                new BaseColumn("day", "Day", FieldTypeEnum.Date)), "t_eb_rows8601");
        assertTrue(columns("t_eb_rows8601").keySet().containsAll(List.of("fqty", "fday")));
    }

    @Test
    void addingAnExistingColumnOrToAMissingTableThrows() {
        ApplyTemplateHelper.createBillEntityTable(List.of(new BaseColumn("amt", "Amount", FieldTypeEnum.NumberField)), "8602", false);
        KDBizException exists = assertThrows(KDBizException.class, () -> ApplyTemplateHelper.addColumnsToEntryTable(
                List.of(new BaseColumn("qty", "Qty", FieldTypeEnum.IntField), new BaseColumn("amt", "Amount", FieldTypeEnum.NumberField)), "t_eb_rows8602"));
        // The message names the clashing column as name:key. qty was not added either, so all
        // columns are checked before any is added.
        assertTrue(exists.getMessage().contains("Amount:amt"));
        assertFalse(columns("t_eb_rows8602").containsKey("fqty"));
        // A table that does not exist is refused even when no columns are given.
        assertThrows(KDBizException.class, () -> ApplyTemplateHelper.addColumnsToEntryTable(List.of(), "t_eb_rows8699"));
    }
}
