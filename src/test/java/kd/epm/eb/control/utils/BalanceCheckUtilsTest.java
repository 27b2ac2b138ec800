/*
 * Tests the static helpers of BalanceCheckUtils on two models built once. The first is a non-EB
 * model where account 66 is the parent of 6601; the second is an EB model with metric MT1. The
 * param() helper wraps a model, an optional setting with MONTH period type and a member map into a
 * ControlParam. Its getMemberKeyByBudget value is the key tying amounts to params in the hand-made
 * maps the helpers take. Most helpers work on those maps in place, so the tests read results back
 * from the same maps.
 */
package kd.epm.eb.control.utils;

import static kd.epm.eb.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.control.ControlFixture;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BizModel;
import kd.epm.eb.control.impl.model.ControlParam;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BalanceCheckUtilsTest {

    private static long model;
    private static long ebModel;

    @BeforeAll
    static void setUp() {
        model = ControlFixture.model("BCU", false);
        // 66 is saved first at level 1 and passed as the parent of 6601 at level 2, which gives
        // the roll-up test a parent account.
        ControlFixture.member(model, "Account", "6601", ControlFixture.member(model, "Account", "66", null, 1), 2);
        ebModel = ControlFixture.model("BCU_EB", true);
        // The fixture saves every member with two decimals, which the precision test expects to
        // see for MT1.
        ControlFixture.member(ebModel, "Metric", "MT1", null, 1);
    }

    private static ControlParam param(long modelId, BgControlSettingTypeEnum type, Map<String, String> members) {
        // A null type means a param with no setting at all.
        return new ControlParam(new BizModel(modelId), type == null ? null : new BgControlSetting(type, BgControlPeriodTypeEnum.MONTH, false), members);
    }

    /** Amount per month of a setting: the amounts keyed by member key, with each key's param. */
    private static Map<String, List<IControlParam>> months(BgControlSettingTypeEnum type, Map<String, BigDecimal> amounts, int... values) {
        // Values come in pairs of month and amount. For example, 7, 10 puts 10 under the key for
        // FY2024.M07 in amounts, and that key's one param into the returned map.
        Map<String, List<IControlParam>> params = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            ControlParam param = param(model, type, Map.of("Account", "6601", "BudgetPeriod", String.format("FY2024.M%02d", values[i])));
            amounts.put(param.getMemberKeyByBudget(), BigDecimal.valueOf(values[i + 1]));
            params.put(param.getMemberKeyByBudget(), List.of(param));
        }
        return params;
    }

    @Test
    void detailAmountsRollUpToParentAccounts() {
        ControlParam detail = param(model, null, Map.of("Entity", "E1", "Account", "6601"));
        ControlParam parent = param(model, null, Map.of("Entity", "E1", "Account", "66"));
        String key = detail.getMemberKeyByBudget();
        // Only the detail key has an amount, 10. The parent is known only through its param, and
        // it comes back with the same 10 added up from 6601.
        Map<String, BigDecimal> result = BalanceCheckUtils.calcParentAmount(null, Map.of(key, BigDecimal.TEN),
                Map.of(key, List.of(detail), parent.getMemberKeyByBudget(), List.of(parent)), new HashMap<>(), null, new HashMap<>(), null);
        assertEquals(Map.of(key, BigDecimal.TEN, parent.getMemberKeyByBudget(), BigDecimal.TEN), result);
    }

    @Test
    void amountsAccumulateOverTheSettingsPeriods() {
        Map<String, BigDecimal> amounts = new HashMap<>();
        // Under QUARTER, July to September form one quarter, so every month becomes 10 + 20 + 30 =
        // 60 in the same map.
        BalanceCheckUtils.calcSumAdjustCheckPeriodAmount(null, amounts, months(BgControlSettingTypeEnum.QUARTER, amounts, 7, 10, 8, 20, 9, 30));
        assertEquals(Set.of(BigDecimal.valueOf(60)), new HashSet<>(amounts.values()));
    }

    @Test
    void occupationComesOnlyFromPeriodsThatAreSummed() {
        Map<String, BigDecimal> amounts = new HashMap<>();
        // Half-year accumulation with August at 10 and September at 1.
        Map<String, List<IControlParam>> params = months(BgControlSettingTypeEnum.HALFYEAR_ADDUP, amounts, 8, 10, 9, 1);
        Set<String> hasOcc = new HashSet<>(params.keySet());
        // Only September starts out marked as having occupation.
        hasOcc.removeIf(key -> key.endsWith("M08"));
        Set<String> occupied = Set.copyOf(hasOcc);
        Map<String, Boolean> isEb = new HashMap<>();
        params.keySet().forEach(key -> isEb.put(key, false));
        // The marks stay as they were; August must not gain September's mark, since August's sum
        // does not take in the later month.
        BalanceCheckUtils.calcSumPeriodAmount(null, amounts, new HashMap<>(amounts), params, isEb, hasOcc);
        assertEquals(occupied, hasOcc);
    }

    @Test
    void periodAmountLookups() {
        // The key is split into model, Year and Period parts. Year and Period join into
        // FY2024_M_M01 under the remaining key 5!Account_A!, because model 5 is listed in the set.
        assertEquals(Map.of("5!Account_A!", Map.of("FY2024_M_M01", BigDecimal.TEN)),
                BalanceCheckUtils.beforeDealMergeAmends(Map.of("5!Year_FY2024!Period_M_M01!Account_A", BigDecimal.TEN), Set.of("5")));
        ControlParam eb = param(ebModel, null, Map.of("Entity", "E1", "Year", "FY2024", "Period", "M_M08"));
        // Only the EB model's id comes back; the non-EB param is passed over.
        assertEquals(Set.of(String.valueOf(ebModel)), BalanceCheckUtils.getEbModels(List.of(eb, param(model, null, Map.of()))));
        // The E2 group is dropped because the param's entity is E1. Both E1 months are kept, July
        // as well as August, keyed as year_period.
        Map<String, BigDecimal> groups = Map.of("E_E1@Y_FY2024@P_M_M07@", BigDecimal.ONE, "E_E1@Y_FY2024@P_M_M08@", BigDecimal.TEN,
                "E_E2@Y_FY2024@P_M_M07@", BigDecimal.ZERO);
        assertEquals(Map.of("FY2024_M_M07", BigDecimal.ONE, "FY2024_M_M08", BigDecimal.TEN), BalanceCheckUtils.calcHasPeriodAmendsGroup(eb, groups));
    }

    @Test
    void balanceCheckPrecisionAndOccupation() {
        // Precision 4, and occupation not checked, for the non-EB model.
        save("eb_controlparamsetting", "model", model, "checkprecision", 4, "checkoccupation", false);
        ControlParam param = param(model, BgControlSettingTypeEnum.MONTH, Map.of());
        BalanceCheckUtils.handleBalanceCheckControlParam(List.of(param), false);
        // With the flag false, the precision is read but the occupation setting is left null.
        assertEquals(4, param.getBalanceCheckPrecision());
        assertNull(param.getBalanceCheckOccupation());
        BalanceCheckUtils.handleBalanceCheckControlParam(List.of(param), true);
        assertEquals(false, param.getBalanceCheckOccupation());
        // With BG094 on, the metric's decimals count too; without settings occupation is checked.
        save("eb_modelparam", "model", ebModel, "number", "BG094", "value", "true");
        ControlParam metric = param(ebModel, BgControlSettingTypeEnum.MONTH, Map.of("Metric", "MT1"));
        // MT1's two decimals give the precision. The EB model has no control-parameter row, so
        // occupation comes out as true.
        BalanceCheckUtils.handleBalanceCheckControlParam(List.of(metric), true);
        assertEquals(List.of(2, true), List.of(metric.getBalanceCheckPrecision(), metric.getBalanceCheckOccupation()));
    }
}
