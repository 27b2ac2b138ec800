package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

class BusinessUtilsTest {

    @Test
    void codeValidators() {
        assertFalse(CheckStringsUtil.check("1ab"));
        assertTrue(CheckStringsUtil.check("ab1"));
        assertTrue(CheckStringsUtil.checkAllowNumStart("1ab"));
        assertTrue(CheckStringsUtil.checkNumber("a.b"));
        assertFalse(CheckStringsUtil.checkNumber("a..b"));
        assertFalse(CheckStringsUtil.checkNumber4("_a"));
        assertTrue(CheckStringsUtil.checkRegEx3("预算A1"));
        assertFalse(CheckStringsUtil.checkAllowNumStartForCustonProperty("a.1"));
    }

    @Test
    void tipsAndCheckTipsThrowTheirText() {
        assertEquals("A.B（移除）", BusinessTipUtils.rangeRemoveMemberShowFormat("A", "B"));
        KDBizException e = assertThrows(KDBizException.class, BusinessTipUtils::checkBatchIdLongNullOrZeroTip);
        assertFalse(e.getMessage().isEmpty());
    }

    @Test
    void codeRuleNumbersEachEntityInSequence() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_coderuletest");
        String first = CodeRuleUtil.getCodeRuleNumber("eb_coderuletest", scheme);
        scheme.set("number", first);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        assertNotEquals(first, CodeRuleUtil.getCodeRuleNumber("eb_coderuletest", scheme));
    }

    @Test
    void memberTreeFieldOptions() {
        assertEquals(List.of(), CreateCommonFieldUtil.getMembList("x"));
        assertEquals(3, CreateCommonFieldUtil.getMembList("epm_entitymembertree").size());
        assertTrue(CreateCommonFieldUtil.getMembList("epm_accountmembertree").size() > 4);
    }

    @Test
    void userPageRowsCappedAtGridMaximum() {
        FormView view = new FormView();
        view.getFormShowParameter().setFormId("eb_list");
        EntryGrid grid = new EntryGrid("entryentity", view);
        grid.setMaxPageRow("200");
        assertEquals(100, BosUtils.getUserConfigPageRowsInt(grid));

        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bos_entrygridrowconfig");
        config.set("user", RequestContext.get().getCurrUserId());
        config.set("profilekey", "eb_list_entryentity");
        config.set("pagerows", 500);
        SaveServiceHelper.save(new DynamicObject[]{config});
        assertEquals(200, BosUtils.getUserConfigPageRowsInt(grid));
    }
}
