/*
 * Pins the behaviour of small helpers with direct inputs: code-format validators, a tip formatter
 * and a tip that throws, code-rule numbering, the options built for member tree entities, and the
 * grid page size. The page size combines a user's saved row count with the grid's maximum.
 */
package kd.epm.eb.business.utils;

import static kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountType4TreeNode;
import static kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountTypeList4TreeNode;
import static kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountUse4TreeNode;
import static kd.epm.eb.ebBusiness.util.CreateCommonFieldUtil.getAccountUseList4TreeNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.Rows;
import org.junit.jupiter.api.Test;

class BusinessUtilsTest {

    @Test
    void codeValidators() {
        // check rejects a leading digit that checkAllowNumStart accepts. checkNumber allows a
        // single dot between parts but not two dots in a row.
        assertFalse(CheckStringsUtil.check("1ab"));
        assertTrue(CheckStringsUtil.check("ab1"));
        assertTrue(CheckStringsUtil.checkAllowNumStart("1ab"));
        assertTrue(CheckStringsUtil.checkNumber("a.b"));
        assertFalse(CheckStringsUtil.checkNumber("a..b"));
        // checkNumber4 rejects a leading underscore, checkRegEx3 accepts non-ASCII letters mixed
        // with digits, and the custom-property check rejects a.1.
        assertFalse(CheckStringsUtil.checkNumber4("_a"));
        assertTrue(CheckStringsUtil.checkRegEx3("预算A1"));
        assertFalse(CheckStringsUtil.checkAllowNumStartForCustonProperty("a.1"));
    }

    @Test
    void tipsAndCheckTipsThrowTheirText() {
        // The two parts are joined with a dot and a bracketed suffix is appended.
        assertEquals("A.B（移除）", BusinessTipUtils.rangeRemoveMemberShowFormat("A", "B"));
        // The tip is thrown rather than returned; only a non-empty message is required.
        KDBizException e = assertThrows(KDBizException.class, BusinessTipUtils::checkBatchIdLongNullOrZeroTip);
        assertFalse(e.getMessage().isEmpty());
    }

    @Test
    void codeRuleGivesTheNextNumber() {
        assertFalse(CodeRuleUtil.getCodeRuleNumber("eb_coderuletest", BusinessDataServiceHelper.newDynamicObject("eb_coderuletest")).isEmpty());
    }

    @Test
    void memberTreeFieldOptions() {
        // An unknown entity number gets an empty list. The account tree gets the account use,
        // use-list, type and type-list options concatenated in that order.
        assertEquals(List.of(), CreateCommonFieldUtil.getMembList("x"));
        assertEquals(Stream.of(getAccountUse4TreeNode(), getAccountUseList4TreeNode(), getAccountType4TreeNode(),
                getAccountTypeList4TreeNode()).flatMap(List::stream).toList(), CreateCommonFieldUtil.getMembList("epm_accountmembertree"));
    }

    @Test
    void userPageRowsCappedAtGridMaximum() {
        FormView view = new FormView();
        view.getFormShowParameter().setFormId("eb_list");
        EntryGrid grid = new EntryGrid("entryentity", view);
        grid.setMaxPageRow("200");
        // Without a saved user row, 100 is returned even though the grid allows 200.
        assertEquals(100, BosUtils.getUserConfigPageRowsInt(grid));

        // The profile key is the form id and the grid key joined by an underscore. The saved 500
        // exceeds the grid maximum and is capped to 200.
        Rows.save("bos_entrygridrowconfig", "user", RequestContext.get().getCurrUserId(), "profilekey", "eb_list_entryentity", "pagerows", 500);
        assertEquals(200, BosUtils.getUserConfigPageRowsInt(grid));
    }
}
