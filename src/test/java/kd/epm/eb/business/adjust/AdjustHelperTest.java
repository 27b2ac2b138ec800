/*
 * Tests static helpers of AdjustHelper: the service picked for a bill type, model parameters,
 * expansion of adjust-rule ranges against the fixture's member trees, internal company checks, and
 * matching a member map against a joined dimension string. Rule rows are built in memory and never
 * saved.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.adjust.service.ExpenseAdjustBillServiceImpl;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import org.junit.jupiter.api.Test;

class AdjustHelperTest {

    private final AdjustFixture fx = new AdjustFixture();

    /**
     * Builds an unsaved adjust-rule entry row from field/value pairs. It returns the whole
     * collection, because the range helpers take rows in that form.
     */
    private static DynamicObjectCollection ruleRow(Object... fields) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("bgm_adjustrule").getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.addNew();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return rows;
    }

    @Test
    void picksTheServiceAndReadsParameters() {
        assertSame(ExpenseAdjustBillServiceImpl.getInstance(), AdjustHelper.getInstance(AdjustBillEnum.EXPENSE));
        Rows.save("eb_modelparam", "model", fx.model, "number", "BG006", "value", "true");
        // BG006 set to "true" allows negatives for bill type "2" but not for type "1".
        assertTrue(AdjustHelper.isAllowNegative(fx.model, "2"));
        assertFalse(AdjustHelper.isAllowNegative(fx.model, "1"));
        // With no BG093 row the tolerance is zero. compareTo ignores scale.
        assertEquals(0, BigDecimal.ZERO.compareTo(AdjustHelper.getToleranceValue(fx.model)));
        Rows.save("eb_modelparam", "model", fx.model, "number", "BG093", "value", "{\"tolerance\":0.01}");
        // Once BG093 is saved, the tolerance comes from its JSON value.
        assertEquals(new BigDecimal("0.01"), AdjustHelper.getToleranceValue(fx.model));
    }

    @Test
    void expandsAdjustRuleRangesAndChecksInternalCompanies() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(fx.model);
        // The range yields the parent Entity together with its children E1 and E2, as the fixture
        // built them.
        assertEquals(Set.of("Entity", "E1", "E2"), AdjustHelper.getEntityMembersByAdjustRule(cache, null, "Entity!!1!!3", 0L));

        // Leaf members with a dataset on the row: each range yields just its own member.
        DynamicObjectCollection rule = ruleRow("account", "A1!!1", "dataset", fx.dataset, "customdim1", "PJ1!!1");
        assertEquals(Set.of("A1"), AdjustHelper.getAccountMembersByAdjustRule(cache, null, rule, "E1", 0L));
        assertEquals(Set.of("PJ1"), AdjustHelper.getDimMembersByAdjustRule(cache, rule, "A1", "customdim1", "Project", 0L));
        // a row without a dataset leaves the range open
        assertNull(AdjustHelper.getDimMembersByAdjustRule(cache, ruleRow("account", ""), "A1", "customdim1", "Project", 0L));

        assertFalse(AdjustHelper.hasNotICNone("ICNone!!1"));
        // False when ICNone is the only member in the range, true once another internal company is
        // listed.
        assertTrue(AdjustHelper.hasNotICNone("ICNone!!1;IC01!!1"));
        // A rule naming IC01 gives a message when the first flag is false, and null when it is
        // true.
        assertNotNull(AdjustHelper.checkAdjustRuleIc(false, "1", ruleRow("internalcompany", "IC01!!1")));
        assertNull(AdjustHelper.checkAdjustRuleIc(true, "1", ruleRow("internalcompany", "IC01!!1")));
        // The string lists dim@member pairs joined by "!!". Every pair must agree with the map for
        // a match.
        assertTrue(AdjustHelper.isSameDims(Map.of("Entity", "E1", "Account", "A1"), "Entity@E1!!Account@A1"));
        assertFalse(AdjustHelper.isSameDims(Map.of("Entity", "E1", "Account", "A1"), "Entity@E1!!Account@A2"));
    }
}
