/*
 * Works out how many rows an entry grid shows per page, preferring a per-user setting read by
 * reflection and falling back to the grid's own page row count. getUserConfigPageRowsInt is the
 * entry point and calls readUserPageRows, which returns null when the needed platform class or
 * method is absent; null, zero or any thrown error all lead to the fallback.
 */
package kd.epm.eb.business.utils;

import java.lang.reflect.InvocationTargetException;

import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.lang3.StringUtils;

public class BosUtils {

    private static final Log log = LogFactory.getLog(BosUtils.class);

    private static final String ENTRYGRIDROWCONFIG_CLASS_NAME = "kd.bos.form.control.EntryGridRowConfig";

    private static final String READUSERPAGEROWS_METHOD_NAME = "readUserPageRows";

    private static final String GETMAXPAGEROW_METHOD_NAME = "getMaxPageRow";

    /**
     * 获取检查后的用户设置分页行
     */
    public static int getUserConfigPageRowsInt(EntryGrid entryGrid) {
        // Any Throwable, such as a NumberFormatException from parsing the max row text or a
        // reflection failure, is logged and the grid default is used, so callers always get a
        // value.
        try {
            Integer readUserPageRowsInteger = readUserPageRows(entryGrid);
            if (readUserPageRowsInteger == null || readUserPageRowsInteger == 0) {
                return entryGrid.getPageRow();
            }
            return readUserPageRowsInteger;
        } catch (Throwable t) {
            log.error("getUserConfigPageRowsInt", t);
            return entryGrid.getPageRow();
        }
    }

    private static Integer readUserPageRows(EntryGrid entryGrid) throws ClassNotFoundException,
            InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Checked before reflection so a runtime without this class yields null instead of a
        // ClassNotFoundException.
        if (!PkgVersionCheckService.getInstance().hasClass(ENTRYGRIDROWCONFIG_CLASS_NAME)) {
            return null;
        }
        String mxPageRow;

        // 部分版本的bos-core包未包含getMaxPageRow
        try {
            mxPageRow = (String) MethodUtils.invokeMethod(entryGrid, GETMAXPAGEROW_METHOD_NAME, ArrayUtils.EMPTY_OBJECT_ARRAY);
        } catch (Throwable t1) {
            return null;
        }
        AbstractGrid.GridState entryState = entryGrid.getEntryState();
        Integer oldRowsInteger = entryState.getPageRows();
        String formIdString = entryGrid.getView().getFormShowParameter().getFormId();
        // The user profile key joins form id and grid key with an underscore, e.g. "f1" and "g1"
        // give "f1_g1".
        String userConfigProfileKeyString = String.format("%s_%s", formIdString, entryGrid.getKey());
        int rowsInt = (int) MethodUtils.invokeStaticMethod(Class.forName(ENTRYGRIDROWCONFIG_CLASS_NAME), READUSERPAGEROWS_METHOD_NAME,
                userConfigProfileKeyString);
        // A stored value equal to the current grid state, or a non-positive one, keeps the current
        // page rows, which may be null.
        if ((oldRowsInteger != null && oldRowsInteger == rowsInt)
                || rowsInt <= 0) {
            return oldRowsInteger;
        }
        // Caps the user value at the grid maximum: user 500 with max "200" returns 200; a blank
        // max leaves it uncapped.
        if (StringUtils.isNotBlank(mxPageRow) && rowsInt > Integer.parseInt(mxPageRow)) {
            rowsInt = Integer.parseInt(mxPageRow);
        }
        return rowsInt;
    }

}
