/*
 * Builds budget-period and currency member trees from an unsaved model object and checks what they
 * generate: child numbers, long numbers, levels, sort sequences, Chinese names and date spans.
 * Each root is given a number, level and long number before initSpecialTrees, because the
 * generated members are checked against these. A last test checks the creator and time stamps that
 * DimensionMember sets on a new record.
 */
package kd.epm.eb.business.model.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.common.utils.UserUtils;
import org.junit.jupiter.api.Test;

class MemberTreeTest {

    /**
     * Renders spans to the second, which shows that each period ends at 23:59:59 of its last day.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Takes alternating field names and values. An odd count would read past the end of the array.
     */
    private static DynamicObject model(Object... values) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        for (int i = 0; i < values.length; i += 2) {
            model.set((String) values[i], values[i + 1]);
        }
        return model;
    }

    /** The generated budget-period tree under a root "BudgetPeriod" of level 1. */
    private static BudgetPeriodMemTree periods(String sysperiod, String startfy, int years, int beginperiod) {
        // sysperiod picks the leaf granularity, as the tests show: "1" gives months, "2" quarters
        // and "3" half years. beginperiod is the first calendar month of the fiscal year.
        BudgetPeriodMemTree root = new BudgetPeriodMemTree(
                model("sysperiod", sysperiod, "startfy", startfy, "presetyear", years, "beginperiod", beginperiod), null);
        // The root's number and level come before the generated children. A month's long number
        // starts with "BudgetPeriod!", and its level 5 counts on from the root's level 1.
        root.setNumber("BudgetPeriod");
        root.setLevel(1);
        root.setLongnumber("BudgetPeriod");
        root.initSpecialTrees();
        return root;
    }

    private static BudgetPeriodMemTree node(BudgetPeriodMemTree root, String number) {
        // searchTree returns the abstract node type, so the result is cast back.
        return (BudgetPeriodMemTree) root.searchTree(root, number);
    }

    private static String span(BudgetPeriodMemTree node) {
        return FORMAT.format(node.getStartDate()) + " - " + FORMAT.format(node.getEndDate());
    }

    private static String children(AbstractDimensionMemTree node) {
        return node.getChildren().stream().map(AbstractDimensionMemTree::getNumber).collect(Collectors.joining(","));
    }

    @Test
    void monthTreeOfCalendarYears() {
        BudgetPeriodMemTree root = periods("1", "22", 3, 1);
        assertEquals("FY2018,FY2019,FY2020", children(root));
        BudgetPeriodMemTree fy = node(root, "FY2018");
        assertEquals("2018-01-01 00:00:00 - 2018-12-31 23:59:59", span(fy));
        // The sort sequence matches year*1000 + level*100 + position. A first half year at level 3
        // gives 2018301, and a first month at level 5 gives 2018501.
        assertEquals(2018, fy.getDseq());
        assertEquals("2018年", fy.getLangName().get(Lang.zh_CN.name()));
        assertEquals("FY2018.HF1,FY2018.HF2", children(fy));
        assertEquals(2018301, node(root, "FY2018.HF1").getDseq());
        assertEquals("FY2018.M01,FY2018.M02,FY2018.M03", children(node(root, "FY2018.Q1")));
        BudgetPeriodMemTree month = node(root, "FY2018.M01");
        assertEquals("BudgetPeriod!FY2018!FY2018.HF1!FY2018.Q1!FY2018.M01", month.getLongnumber());
        assertEquals(5, month.getLevel());
        assertEquals(2018501, month.getDseq());
        assertTrue(month.getIsleaf());
        assertEquals("2018年1月", month.getLangName().get(Lang.zh_CN.name()));
        // 2020 is a leap year, so its February has 29 days and ends on the 29th, while February
        // 2019 has 28.
        BudgetPeriodMemTree leapFebruary = node(root, "FY2020.M02");
        assertEquals(29, leapFebruary.getExpday());
        assertEquals("2月29日", leapFebruary.getExpdate());
        assertEquals("2020-02-01 00:00:00 - 2020-02-29 23:59:59", span(leapFebruary));
        assertEquals(28, node(root, "FY2019.M02").getExpday());
    }

    @Test
    void quarterAndHalfYearTrees() {
        // Quarter and half-year granularity stop the tree at quarters and at half years, so those
        // nodes are leaves. The second half of a January year runs from July to December.
        BudgetPeriodMemTree quarters = periods("2", "22", 1, 1);
        assertEquals("FY2018.Q1,FY2018.Q2", children(node(quarters, "FY2018.HF1")));
        assertTrue(node(quarters, "FY2018.Q1").getIsleaf());
        BudgetPeriodMemTree halfYears = periods("3", "22", 1, 1);
        assertTrue(node(halfYears, "FY2018.HF2").getIsleaf());
        assertEquals("2018-07-01 00:00:00 - 2018-12-31 23:59:59", span(node(halfYears, "FY2018.HF2")));
    }

    @Test
    void fiscalYearNotStartingInJanuaryEndsInTheNextCalendarYear() {
        // A fiscal year starting in April runs to the next March. Its second half starts in
        // October, its fourth quarter is January to March of the next calendar year, and M01 is
        // April.
        BudgetPeriodMemTree april = periods("1", "22", 1, 4);
        assertEquals("2018-04-01 00:00:00 - 2019-03-31 23:59:59", span(node(april, "FY2018")));
        assertEquals("2018-10-01 00:00:00 - 2019-03-31 23:59:59", span(node(april, "FY2018.HF2")));
        assertEquals("2019-01-01 00:00:00 - 2019-03-31 23:59:59", span(node(april, "FY2018.Q4")));
        assertEquals("2018-04-01 00:00:00 - 2018-04-30 23:59:59", span(node(april, "FY2018.M01")));
        // Starting in March, FY2019 ends with February 2020, a leap month.
        BudgetPeriodMemTree march = periods("1", "23", 1, 3);
        assertEquals("2019-03-01 00:00:00 - 2020-02-29 23:59:59", span(node(march, "FY2019")));
        // The year's day count follows its last month, which here is a leap February.
        assertEquals(29, node(march, "FY2019").getExpday());
        assertEquals("2020-02-01 00:00:00 - 2020-02-29 23:59:59", span(node(march, "FY2019.M12")));
    }

    @Test
    void currencyMembersFromTheModelCurrencies() {
        DynamicObject cny = Rows.save("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject usd = Rows.save("bd_currency", "number", "USD", "name", "美元");
        // The model lists currency ids as a comma-separated string. The id 999999 has no currency
        // row and yields no member, so the children are CNY then USD, in listed order.
        CurrencyMemTree root = new CurrencyMemTree(model("currency", cny.getLong("id") + ",999999," + usd.getLong("id")), null);
        root.setNumber("Currency");
        root.setLevel(1);
        root.setLongnumber("Currency");
        root.initSpecialTrees();
        assertEquals("CNY,USD", children(root));
        assertFalse(root.getIsleaf());
        AbstractDimensionMemTree dollar = root.searchTree(root, "USD");
        assertEquals("美元", dollar.getName());
        assertEquals("Currency!USD", dollar.getLongnumber());
        assertEquals(2, dollar.getLevel());
        // USD is the second child, and its sort sequence is 2.
        assertEquals(2, dollar.getDseq());
        assertEquals("5", dollar.getAggoprt());

        // A blank currency string yields no children. No number, level or long number is set on
        // this root.
        CurrencyMemTree none = new CurrencyMemTree(model("currency", " "), null);
        none.initSpecialTrees();
        assertTrue(none.getChildren().isEmpty());
    }

    @Test
    void dimensionMemberStampsCreatorAndTimes() {
        // initToDyna stamps the current user as creator. The modifier is the same object as the
        // creator, and both times are one shared instance.
        DimensionMember member = new DimensionMember();
        member.initToDyna();
        assertEquals((long) UserUtils.getUserId(), member.getCreator().getLong("id"));
        assertSame(member.getCreator(), member.getModifier());
        assertNotNull(member.getModifytime());
        assertSame(member.getCreatetime(), member.getModifytime());
    }
}
