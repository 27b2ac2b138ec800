/*
 * Tests IntegrationDataClear against a small cube: two entity leaves under E00, two accounts, and
 * three cells each worth 1. A complete, permitted and unlocked range clears its cells. The tests
 * also check refusals for a missing dimension, missing member permission and a data lock, and that
 * a refusal clears nothing.
 */
package kd.epm.eb.business.dataclean;

import static kd.epm.eb.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntegrationDataClearTest {

    private long modelId;
    private long bizModelId;
    private long datasetId;
    private String cube;
    /**
     * Entity E00 with range ALL covers E00, E01 and E02; Account A01 with range ONLY covers A01
     * alone. The range therefore holds E01/A01 and E02/A01.
     */
    private final Map<String, List<MemberScope>> scopes = Map.of(
            "Entity", List.of(new MemberScope("E00", RangeEnum.ALL.getIndex())),
            "Account", List.of(new MemberScope("A01", RangeEnum.ONLY.getIndex())));
    /** Entity E00 with leaves E01 and E02, accounts A01 and A02, one dataset over both; cells E01/A01, E02/A01, E02/A02. */
    @BeforeEach
    void setUp() {
        // This save returns the saved object, so ids are read with getLong("id").
        modelId = save("epm_model", "number", "CLEAN", "name", "Clean").getLong("id");
        long entity = save("epm_dimension", "model", modelId, "number", "Entity", "shortnumber", "E", "dseq", 1).getLong("id");
        long account = save("epm_dimension", "model", modelId, "number", "Account", "shortnumber", "A", "dseq", 2).getLong("id");
        long e00 = save("epm_entitymembertree", "model", modelId, "dimension", entity, "number", "E00", "dseq", 1, "isleaf", false).getLong("id");
        save("epm_entitymembertree", "model", modelId, "dimension", entity, "number", "E01", "parent", e00, "dseq", 1, "isleaf", true);
        save("epm_entitymembertree", "model", modelId, "dimension", entity, "number", "E02", "parent", e00, "dseq", 2, "isleaf", true);
        save("epm_accountmembertree", "model", modelId, "dimension", account, "number", "A01", "dseq", 1, "isleaf", true);
        save("epm_accountmembertree", "model", modelId, "dimension", account, "number", "A02", "dseq", 2, "isleaf", true);
        bizModelId = save("eb_businessmodel", "model", modelId, "number", "B1").getLong("id");
        // The dataset is built by hand so that it gets two entry rows, one per dimension. Its id
        // is read only after the save has assigned it.
        DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        dataset.set("model", modelId);
        dataset.set("number", "DS1");
        dataset.set("businessmodel", bizModelId);
        dataset.getDynamicObjectCollection("entryentity").addNew().set("dimension", entity);
        dataset.getDynamicObjectCollection("entryentity").addNew().set("dimension", account);
        SaveServiceHelper.save(new DynamicObject[]{dataset});
        datasetId = dataset.getLong("id");
        // The OLAP cube is addressed by the dataset id as text.
        cube = String.valueOf(datasetId);

        Rows.cells(datasetId, List.of("Entity", "Account"), new String[]{"E01", "A01", "1"}, new String[]{"E02", "A01", "1"},
                new String[]{"E02", "A02", "1"});
    }

    /**
     * Returns the nonzero cells keyed by members joined with !!, such as E02!!A02.
     */
    private Map<String, Object> cells() {
        SelectCommandInfo info = new SelectCommandInfo();
        info.getDimensions().addAll(List.of("Entity", "Account"));
        info.getMeasures().add("fmoney");
        return EbOlapServiceHelper.queryData(info, cube);
    }

    @Test
    void cleansTheCellsOfTheRange() {
        DataCleanResult result = IntegrationDataClear.execute(scopes, modelId, datasetId);
        assertTrue(result.isSuss(), result.getErrorMessage());
        // E01/A01 and E02/A01 are cleared, and E02/A02, outside the Account range, is the only
        // cell left.
        assertEquals(Map.of("E02!!A02", BigDecimal.ONE), cells());
    }

    @Test
    void refusesAnIncompleteRangeMissingPermissionOrALock() {
        // Leaving out the Account scope is refused with a message naming the missing dimension.
        DataCleanResult result = IntegrationDataClear.execute(Map.of("Entity", scopes.get("Entity")), modelId, datasetId);
        assertEquals("清数范围中缺少[Account]维度。", result.getErrorMessage());

        // User 1 may write only E01, while the ALL range also reaches E00 and E02, so the clear is
        // refused for missing Entity member permission.
        save("eb_dimmembperm", "user", 1L, "model", modelId, "dimension", "Entity", "member", "E01", "permtype", "WRITE");
        result = IntegrationDataClear.execute(scopes, modelId, datasetId);
        assertFalse(result.isSuss());
        assertTrue(result.getErrorMessage().startsWith("没有Entity维度的成员"), result.getErrorMessage());
        // Permission on the parent covers its descendants.
        save("eb_dimmembperm", "user", 1L, "model", modelId, "dimension", "Entity", "member", "E00", "permtype", "WRITE");

        // The lock case on E02 belongs to the same business model as the dataset, so it applies to
        // the clear.
        DynamicObject lock = Rows.saveWithRow("bgmd_datalockcase", "entryentity", new Object[]{"dimension", "Entity", "member", "E02"},
                "model", modelId, "bizmodel", bizModelId, "name", "Lock E02");
        result = IntegrationDataClear.execute(scopes, modelId, datasetId);
        // The message names the locked member set and the lock case's name.
        assertEquals("范围{Entity=[E02]}已被数据锁定方案Lock E02锁定。", result.getErrorMessage());
        // The parent alone covers the locked member below it.
        result = IntegrationDataClear.execute(Map.of("Entity", List.of(new MemberScope("E00", RangeEnum.ONLY.getIndex())),
                "Account", scopes.get("Account")), modelId, datasetId);
        // Even E00 with ONLY is refused because of the lock on E02 below it. All three cells
        // remain, so no refused attempt cleared anything.
        assertEquals("范围{Entity=[E02]}已被数据锁定方案Lock E02锁定。", result.getErrorMessage());
        assertEquals(3, cells().size());

        DeleteServiceHelper.delete("bgmd_datalockcase", new QFilter("id", "=", lock.getLong("id")).toArray());
        // Once the lock case is deleted, the same range clears.
        assertTrue(IntegrationDataClear.execute(scopes, modelId, datasetId).isSuss());
    }
}
