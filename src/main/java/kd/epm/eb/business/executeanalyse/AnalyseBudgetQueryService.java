/*
 * Builds the rows of the budget execution analysis report as Object arrays, where each column key
 * has a fixed slot given by colKeyMap. OLAP cells are fetched for the selected members, and
 * addDimMember then walks every combination of row-dimension members recursively. For each row,
 * fillOtherData fills data, preset-derived, number and formula columns, then buffers a copy in
 * tmpData next to its member map in balanceMemberList; dealControlCols later fills control-balance
 * columns from one batched balance query and keeps only rows that are not empty. Request state
 * (column groups, permission denials, paging counters curRangeCount and curQueryDataCount, split
 * ranges) lives in the shared AnalyseQueryParameter. getAnalyseData depends on
 * classifyAnalyseColType, queryAuditTrail and the permission filters having already stored their
 * results there.
 */
package kd.epm.eb.business.executeanalyse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MathUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算分析-查询服务
 */
public class AnalyseBudgetQueryService {

    /**
     * Eager singleton. Both static fields are final and the class has no instance fields, so all
     * per-request state travels in AnalyseQueryParameter and the instance can be shared.
     */
    private final static AnalyseBudgetQueryService instance = new AnalyseBudgetQueryService();

    private final static Log log = LogFactory.getLog(AnalyseBudgetQueryService.class);

    /**
     * Returns the eagerly created singleton; getAllBalances and the permission filters also reach
     * helper methods through it.
     */
    public static AnalyseBudgetQueryService getInstance() {
        return instance;
    }

    /**
     * Entry point for one page of report rows. It optionally works out split ranges, queries OLAP
     * data, decides which column settings take part, builds formula data rows, restores paging
     * counters, resolves control dimensions, recurses over row members, and finally flushes
     * buffered rows (fewer than 5000 remain at that point) through the balance and custom-column
     * steps. The rows come back through queryParameter.getAnalyseData(), which dealControlCols
     * fills.
     */
    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {

        int maxQueryData = queryParameter.getMaxQueryData();
        // A maxQueryData of zero means there is no page limit, and splitting is done only when a
        // limit exists and the caller asked for it.
        if (maxQueryData != 0 && queryParameter.isNeedSplit()) {
            // 进行联动查询
            List<SplitDimRange> splitRanges = getSplitRanges(queryParameter);
            queryParameter.setSplitDimRanges(splitRanges);
        }

        // 获取预算数据
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(16);
        // dataKeyList is indexed by row-dimension depth; each entry is the set of member-prefix
        // keys that the OLAP query reported, and existOlapData reads it.
        List<Set<String>> dataKeyList = new ArrayList<>(16);
        // Without splitting, the whole member set is queried once here. reQueryOlap's non-split
        // branch runs only while curQueryDataCount is still -1, so later calls during recursion
        // return false without querying.
        if (!queryParameter.isNeedSplit()) {
            reQueryOlap(queryParameter, null, dataMap, dataKeyList);
        }
        // && binds tighter than ||, so a setting is kept when it is shown, or when it is a hidden
        // preset column whose number is neither the budget-actual rate nor the balance type.
        List<SchemeColSetting> schemeCol_afterFilter = queryParameter.getColSettings().stream()
                .filter(e -> e.getShow() || SchemeColType.PRESET == e.getColType()
                        && !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber())
                        && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber()))
                .collect(Collectors.toList());

        // Keyed by setting id for formula evaluation; if two settings share an id, the merge
        // function keeps the later one.
        Map<Long, SchemeColSetting> colSettingMap = schemeCol_afterFilter.stream()
                .collect(Collectors.toMap(SchemeColSetting::getId, e -> e,(n1, n2) -> n2));

        // Data rows are indexed "A" + setting id, the same identifiers that formula expressions
        // and getAllVariables use. After this step the paging counters are restored, control
        // dimensions are stored on the parameter, and the recursion from row dimension 0 fills and
        // flushes rows.
        List<IDataRow> dataRows = convertToDataRows(schemeCol_afterFilter,queryParameter);

        // 根据下一页起始行成员更新已处理的数据范围
        updateCountByNextPageStartRowMembers(queryParameter);

        // 获取控制维度
        getControlDimensions(queryParameter);
        // 用递归的方式处理维度
        addDimMember(queryParameter, null,dataMap, dataKeyList,colSettingMap,dataRows,0);

        // 可能存在剩余的现在还没处理的维度
        if (queryParameter.getTmpData().size() != 0) {
            // 批量查询剩余的余额信息
            Map<String, IBudgetBalance> balanceMap = getAllBalances(queryParameter);
            // The balance map's text is passed as a method reference instead of a built string, so
            // toString is not run at this call.
            CommonServiceHelper.handleLogBySign(log,"AnalyseBudgetQueryService_queryBalance: ", balanceMap::toString,"AnalyseBudgetQueryService","queryBalance");
            // 处理用户自定义列
            dealOtherCols(queryParameter, null, balanceMap);

            // 处理余额及其引用列类型
            dealControlCols(queryParameter, balanceMap,null, colSettingMap, dataRows, dataMap);
        }

        // Only rows that survived the isAllColEmpty check in dealControlCols are in this list, so
        // its size can be below the number of member combinations visited.
        return queryParameter.getAnalyseData();
    }

    /**
     * Turns the first row of the requested page back into a row offset in curRangeCount, then
     * picks the split chunk that holds that offset. For each row dimension i, the member's index
     * is scaled by the product of the member counts of the later row dimensions (see
     * updateRangeCount). Example: row dimensions A with 3 members and B with 4, start row at A's
     * 2nd and B's 3rd member: A adds 1*4 = 4 and B adds 2, so the count grows by 6.
     */
    private void updateCountByNextPageStartRowMembers(AnalyseQueryParameter queryParameter) {
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        // A null start row means the first page; the counters stay as they are.
        if (nextPageStartRowMembers == null) {
            return;
        }

        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();

        // Both rowDimKeys and nextPageStartRowMembers are taken in the same order, so index i
        // pairs a dimension with its start member.
        for (int i = 0; i < rowDimKeys.size(); i++) {
            List<String> members = queryParam.get(rowDimKeys.get(i));
            int index = members.indexOf(nextPageStartRowMembers[i]);
            updateRangeCount(index,queryParameter,i);
        }

        // The chunk index is the one before the split range that holds the page's first row.
        // reQueryOlap increments it before use.
        List<SplitDimRange> splitDimRanges = queryParameter.getSplitDimRanges();
        // Each range's size is compared with the offset on its own, not as a running total.
        // getSplitRanges returns at most one range, so chunk comes out as 0 (offset inside the
        // range) or 1 (offset at or past its size), which gives -1 or 0.
        int chunk = 0;
        while (splitDimRanges != null && chunk < splitDimRanges.size()
                && queryParameter.getCurRangeCount() >= getRangeSize(queryParameter, splitDimRanges.get(chunk), 0)) {
            chunk++;
        }
        // Storing one less than the target chunk matters because reQueryOlap increments
        // curQueryDataCount before reading the range at that index.
        queryParameter.setCurQueryDataCount(chunk - 1);
    }

    /*
     * 向数据行的数组赋值
     */
    protected void setValue(Object[] values, String colKey, Object value, Map<String, Integer> colKeyMap) {
        // Unlike the index overload below, this writes any value, including null and the
        // "notPermCell" marker. It silently does nothing for a null array, an unknown key, or an
        // index outside the array.
        if (values == null || colKey == null || colKeyMap == null) {
            return;
        }

        Integer colIndex = colKeyMap.get(colKey);
        if (colIndex == null || colIndex < 0 || colIndex >= values.length) {
            return;
        }

        values[colIndex] = value;
    }

    /**
     * Public form used when no formula recalculation is needed: passing null dataRows makes the
     * private overload skip dealFormulaCols.
     */
    public void dealControlCols(AnalyseQueryParameter queryParameter,Map<String, IBudgetBalance> balanceMap,
                                AnalyseExportParameter exportParameter) {
        dealControlCols(queryParameter, balanceMap, exportParameter, null, null, null);
    }

    /**
     * Fills control-balance columns for every buffered row. Each tmpData row is paired with the
     * member map at the same position in balanceMemberList. For each balance column it works out
     * the budget period, looks up the IBudgetBalance by control key, checks permissions, and then
     * fills the balance value and every control column that refers to that balance column.
     * Afterwards it recomputes formulas, keeps non-empty rows, and clears both buffers.
     */
    private void dealControlCols(AnalyseQueryParameter queryParameter,Map<String, IBudgetBalance> balanceMap,
                                AnalyseExportParameter exportParameter, Map<Long, SchemeColSetting> formulaColSettingMap,
                                List<IDataRow> dataRows, Map<MembersKey, IKDCell> dataMap) {
        List<String> balanceCols = queryParameter.getAnalyseColTypeGroup().getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        Map<String, Map<String, String>> controlCols = analyseColTypeGroup.getControlCols();
        // When group-control accounts are handled, control columns count toward the row-emptiness
        // test; otherwise isAllColEmpty ignores them.
        boolean dealGroupControlAccount = isDealGroupControlAccount();
        // Balance values are shown with two decimals, rounded half-up.
        int defaultScale=2;

        // May be null (permission checks off, no permission groups, or the dimensions were already
        // covered by the page-level check); checkCellDimNotHasPerm treats null as "has
        // permission".
        DimMemberPermChecker checker = getDimPermChecker(queryParameter);
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);

        // tmpData and balanceMemberList are appended together in fillOtherData, so the same index
        // addresses a row and its member map.
        for (int i = 0; i < balanceMemberList.size(); i++) {
            Object[] analyseData = (Object[]) queryParameter.getTmpData().get(i);
            Map<String, String> balanceMemberMap = balanceMemberList.get(i);
            for (String balanceCol : balanceCols) {
                // Only balance columns whose number maps to a preset column type are processed;
                // any others are skipped here.
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }

                // A null column member marks the summary (amountRange) column, which has no single
                // column-dimension member.
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                // The period key takes one of three forms: "amountRange" for the summary column,
                // the column member itself when the column dimension is the budget period, or the
                // row's period when the period is a page dimension.
                if (colMember == null) {
                    // 汇总期间
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    // 列维度为预算期间
                    bPeriod = colKeys.get(colMember);
                } else {
                    // 预算期间维度为页面维度
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // 把列成员添加到balanceMemberMap中
                    balanceMemberMap.put(queryParameter.getColDimKey(),colKeys.get(colMember));
                }
                // Copies are made so the period substitution below does not leak into the row's
                // shared member map. The column member put into balanceMemberMap just above does
                // stay there and is overwritten by the next balance column.
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                Map<String, String> balanceMemberMap_perm = new HashMap<>(balanceMemberMap);
                // The balance is looked up at the period that getMaxMonthMap gives for bPeriod;
                // getAllBalances uses the same substitution, so the keys match.
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                // For the summary column the permission map also uses the substituted period,
                // because "amountRange" is not a real member; otherwise permissions are checked on
                // the original period.
                if ("amountRange".equals(bPeriod)) {
                    balanceMemberMap_perm.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                }
                // The key must be built exactly as getAllBalances built it from the balance's own
                // members; a miss means no balance was returned for this combination, and the
                // column stays empty.
                IBudgetBalance budgetBalance = balanceMap.get(getCtlKey(balanceMemberMap_new, queryParameter.getControlDimensions()));
                if (budgetBalance == null) {
                    continue;
                }

                // Caches per column-type number whether permission is missing, so the repeated
                // checks for the control columns of this balance column are resolved once.
                Map<String, Boolean> permMap = new HashMap<>(16);

                // Set only when the user may see the balance inputs and the budget or actual
                // figure exists; it also decides whether the control-type text is shown.
                boolean showBalanceValue = false;
                // Permission keys are "#" for page-wide denials plus the column member, or
                // "amountRange" for the summary column; a denial under either hides the value.
                if (!checkCurColTypeNotHasPerm(queryParameter, getBalancePermMap(colSettingMap),
                        Arrays.asList("#", colMember == null ? "amountRange" : colMember),
                        balanceMemberMap_perm, permMap, checker)) {
                    if (Calculator.calc(budgetBalance,  CalculatorTypeEnum.ACTUAL.getNumber())!=null||
                            Calculator.calc(budgetBalance,  CalculatorTypeEnum.BUDGET.getNumber())!=null) {
                        showBalanceValue = true;
                        // A setting marked no-control leaves the balance cell empty even though
                        // the figures exist.
                        if (budgetBalance.getSetting() == null || !budgetBalance.getSetting().isNoCtrl()) {
                            BigDecimal balance = budgetBalance.getBalance();
                            if (balance != null) {
                                setValue(analyseData, balanceCol, balance.setScale(defaultScale, RoundingMode.HALF_UP), colKeyMap);
                            }
                        }
                    }
                }

                // Balance columns without dependent control columns end here.
                if (controlCols == null) {
                    continue;
                }

                Map<String, String> controlColMap = controlCols.get(balanceCol);
                if (controlColMap == null) {
                    continue;
                }
                // Entries map a control column type number to the column key it fills in this row.
                for (Map.Entry<String, String> entry : controlColMap.entrySet()) {
                    String colType = entry.getKey();
                    String colKey = entry.getValue();
                    AnalysePreColType controlColType = AnalysePreColType.getColByNumber(colType);
                    if (controlColType == null) {
                        continue;
                    }
                    // Under a no-control setting, only the control-type column is filled (with the
                    // no-control label, and only when the balance is visible); every other control
                    // column is left empty.
                    if (budgetBalance.getSetting() != null && budgetBalance.getSetting().isNoCtrl()) {
                        if (AnalysePreColType.CONTROL_TYPE == controlColType) {
                            if (budgetBalance.getSetting() != null && showBalanceValue) {
                                setValue(analyseData, colKey, ControlException.getNoCtrlRule(), colKeyMap);
                            }
                        }
                        continue;
                    }
                    // The control type shows the setting type's name, which needs both a setting
                    // and a visible balance.
                    if (AnalysePreColType.CONTROL_TYPE == controlColType) {
                        if (budgetBalance.getSetting() != null && showBalanceValue) {
                            setValue(analyseData, colKey, budgetBalance.getSetting().getSettingType().getName(), colKeyMap);
                        }
                        continue;
                    }
                    // Execution rate = actual / budget, as a percentage with two decimals.
                    // Example: actual 45 and budget 60 give 45*100/60 = "75.00%". If either figure
                    // is zero the cell reads "0.00%"; if either is denied, its value stays null
                    // and the cell is left empty.
                    if (AnalysePreColType.CONTROL_BUD_ACT_RATE == controlColType) {
                        BigDecimal actualData = null;
                        // The actual side is checked against the whole control permission map,
                        // because the actual figure combines several types.
                        if (!checkCurColTypeNotHasPerm(queryParameter, getControlPermMap(colSettingMap),
                                Arrays.asList("#", colMember == null ? "amountRange" : colMember),
                                balanceMemberMap_perm, permMap, checker)) {
                            actualData = ConvertUtils
                                    .toDecimal( Calculator.calc(budgetBalance,  CalculatorTypeEnum.ACTUAL.getNumber()));
                        }
                        BigDecimal budgetData = null;
                        // The budget side is checked against the budget column setting alone.
                        if (!checkCurColTypeNotHasPerm(queryParameter,
                                Collections.singletonMap(AnalysePreColType.BUDGET.getNumber(),
                                        colSettingMap.get(AnalysePreColType.BUDGET.getNumber())),
                                Arrays.asList("#", colMember == null ? "amountRange" : colMember),
                                balanceMemberMap_perm, permMap, checker)) {
                            budgetData = ConvertUtils
                                    .toDecimal( Calculator.calc(budgetBalance,  CalculatorTypeEnum.BUDGET.getNumber()));
                        }

                        if (actualData != null && budgetData != null) {
                            if (budgetData.compareTo(BigDecimal.ZERO) == 0 || actualData.compareTo(BigDecimal.ZERO) == 0) {
                                //设置默认执行率为：0.00%
                                setValue(analyseData, colKey, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP) + "%", colKeyMap);
                                continue;
                            }
                            setValue(analyseData,
                                    colKey,
                                    actualData.multiply(BigDecimal.TEN.pow(2))
                                            .divide(budgetData, 2, RoundingMode.HALF_UP)
                                            + "%",
                                    colKeyMap);
                        }
                        continue;
                    }

                    // Control actual needs permission for all of its component types, so it uses
                    // the control permission map rather than a single setting.
                    if (AnalysePreColType.CONTROL_ACTUAL == controlColType) {
                        CalculatorTypeEnum calculatorType = getCalculateType(controlColType);
                        if (calculatorType == null) {
                            continue;
                        }
                        if (checkCurColTypeNotHasPerm(queryParameter, getControlPermMap(colSettingMap),
                                Arrays.asList("#", colMember == null ? "amountRange" : colMember),
                                balanceMemberMap_perm, permMap, checker)) {
                            continue;
                        }
                        setValue(analyseData,
                                colKey,
                                ConvertUtils
                                        .toDecimal( Calculator.calc(budgetBalance,  calculatorType.getNumber())),
                                colKeyMap);
                        continue;
                    }

                    // The remaining control types (occupy, execute) map to a calculator type; any
                    // that do not map are skipped.
                    CalculatorTypeEnum calculatorType = getCalculateType(controlColType);
                    if (calculatorType == null) {
                        continue;
                    }
                    // Each of these is checked against its own column setting only.
                    if (checkCurColTypeNotHasPerm(queryParameter,
                            Collections.singletonMap(controlColType.getNumber(), colSettingMap.get(controlColType.getNumber())),
                            Arrays.asList("#", colMember == null ? "amountRange" : colMember),
                            balanceMemberMap_perm, permMap, checker)) {
                        continue;
                    }
                    setValue(analyseData,
                            colKey,
                            ConvertUtils.toDecimal( Calculator.calc(budgetBalance,  calculatorType.getNumber())),
                            colKeyMap);
                }
            }

            // Formulas may read control columns, which are filled only now: they are worked out again.
            if (dataRows != null) {
                dealFormulaCols(queryParameter, analyseData, formulaColSettingMap, dataRows, balanceMemberMap, dataMap);
            }
            // Rows whose non-dimension cells are all empty are dropped; for export, the kept row's
            // index within this batch is recorded.
            if (!isAllColEmpty(analyseData, colKeys, colKeyList, queryParameter.getModelCacheHelper(), dealGroupControlAccount)) {
                queryParameter.getAnalyseData().add(analyseData);
                if (exportParameter != null) {
                    exportParameter.getEnableRowIndex().add(i);
                }
            }
        }

        // Both buffers are cleared together so the index pairing starts fresh with the next batch;
        // export row indexes are therefore relative to each batch.
        queryParameter.getTmpData().clear();
        queryParameter.getBalanceMemberList().clear();
    }

    /**
     * Maps a control column type to the Calculator figure it shows; types other than control
     * occupy, execute and actual return null, and callers skip them.
     */
    private CalculatorTypeEnum getCalculateType(AnalysePreColType preColType) {
        if (preColType == null) {
            return null;
        }
        CalculatorTypeEnum calculatorType = null;
        switch (preColType) {
            case CONTROL_OCCUPY:
                calculatorType = CalculatorTypeEnum.OCCUPATION;
                break;
            case CONTROL_EXECUTE:
                calculatorType = CalculatorTypeEnum.EXECUTE;
                break;
            case CONTROL_ACTUAL:
                calculatorType = CalculatorTypeEnum.ACTUAL;
                break;
            default:
                break;
        }
        return calculatorType;
    }

    /**
     * 进行第一次联动查询，获得所有进行取值的维度成员按照最大分割范围分割后各组的成员范围
     */
    public List<SplitDimRange> getSplitRanges(AnalyseQueryParameter queryParameter) {
        // Runs one float query across the row dimensions, with each column member fixed, to learn
        // which row members have data. The distinct members found per row dimension replace the
        // full member lists in olapParam. The result is a single range that covers every member of
        // every olapParam dimension, or an empty list when the query returns nothing.
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);

        // 构造查询条件
        FloatQueryRequest request = new FloatQueryRequest();
        request.setModelId(queryParameter.getModelId());
        request.setDatasetId(queryParameter.getDatasetId());
        // Fixed request number under which the float query is sent.
        request.setNumber("exeAnalyse");

        // Works on copies so that the member sets dealQueryParam adds do not alter the caller's
        // query lists; dealQueryParam still writes default and page members into
        // queryParameter.getDimMembers().
        Map<String, Set<String>> memberInfo = Maps.newHashMapWithExpectedSize(queryParameter.getQueryParam().size());
        queryParameter.getQueryParam().forEach((k, v) -> {
            memberInfo.put(k, new HashSet<>(v));
        });
        dealQueryParam(memberInfo, queryParameter);

        request.setMemberInfo(memberInfo);
        request.setFloatDims(new ArrayList<>(queryParameter.getRowDimKeys()));
        FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
        fixedDim.setDimNumbers(Lists.newArrayList(queryParameter.getColDimKey()));
        // Each column member becomes its own one-member combination for the fixed column
        // dimension.
        List<List<String>> memberNumbers = Lists.newArrayListWithExpectedSize(1);
        // 列维度的所有成员
        List<String> colMembers = queryParameter.getQueryParam().get(queryParameter.getColDimKey());
        for (String colMember : colMembers) {
            memberNumbers.add(Lists.newArrayList(colMember));
        }
        fixedDim.setMemberNumbers(memberNumbers);
        request.setFixedDim(fixedDim);

        // 批量取数
        OlapFloatOption floatOption = new OlapFloatOption();
        // 是否对超过限制的数据抛出异常
        floatOption.setDataOverLimitThrowErr(false);
        // 不需要计算上下级
        floatOption.setNeedCalcRule(false);
        // 不使用新算法
        floatOption.setFloatNew(false);
        // Row cap = 1,000,000 / (column members * (shown columns - 1) + 1), in long integer
        // division and at most 10000. Example: 12 column members and 6 shown columns give 12*5+1 =
        // 61, and 1,000,000/61 = 16393, which is capped to 10000; 50 members and 21 shown give
        // 1,000,000/1001 = 999.
        long colShowCnt = queryParameter.getColSettings().stream().filter(SchemeColSetting::getShow).count();
        long floatRowCnt = 1000000L / (colMembers.size() * (colShowCnt - 1) + 1);
        // 单次最多取10000行
        floatRowCnt = floatRowCnt > 10000 ? 10000 : floatRowCnt;
        // Over-limit results are not turned into an error (see setDataOverLimitThrowErr(false));
        // the row count bounds the query instead.
        floatOption.setFloatRowCnt(floatRowCnt);

        List<FloatRows> floatMember = OlapReportService.getInstance().getFloatMember(null, Collections.singletonList(request), floatOption);
        if(CollectionUtils.isEmpty(floatMember)){
            return splitDimRanges;
        }
        // Only one request was sent, so only the first result is read.
        FloatRows floatRows = floatMember.get(0);
        List<FloatRows.FloatRow> rows = floatRows.getFloatRows();
        if(rows.isEmpty()){
            return splitDimRanges;
        }
        List<String> floatDims = request.getFloatDims();
        List<List<String>> memberList = Lists.newArrayListWithExpectedSize(floatDims.size());
        floatDims.forEach(dim -> memberList.add(Lists.newArrayListWithExpectedSize(10)));
        // Each float row lists its members in floatDims order, so position i feeds the member list
        // of row dimension i.
        for (FloatRows.FloatRow row : rows) {
            List<String> colItems = row.getColItems();
            for(int i = 0; i < colItems.size(); i++){
                memberList.get(i).add(colItems.get(i));
            }
        }
        // Sets remove members that appear in several float rows.
        Map<String, Set<String>> rowDimMap = Maps.newHashMapWithExpectedSize(floatDims.size());
        for(int i = 0; i < floatDims.size(); i++){
            rowDimMap.put(floatDims.get(i), new HashSet<>(memberList.get(i)));
        }
        // olapParam first receives every query dimension, then the row dimensions are overwritten
        // with the members that have data. These lists come from sets, so their order is set
        // iteration order, not the original member order.
        queryParameter.getQueryParam().forEach((dim, memSet) -> {
            queryParameter.getOlapParam().put(dim, new ArrayList<>(memSet));
        });
        rowDimMap.forEach((dim, memSet) -> {
            queryParameter.getOlapParam().put(dim, new ArrayList<>(memSet));
        });
        // One member range per olapParam dimension, each with containAll set, so whichever index
        // reQueryOlap reads, it takes the dimension's whole list.
        SplitDimRange onePage = new SplitDimRange();
        queryParameter.getOlapParam().forEach((dim,memList) -> {
            onePage.addMemberRange(new SplitMemberRange(0,memList.size()-1,true));
        });
        splitDimRanges.add(onePage);

        return splitDimRanges;
    }

    /**
     * Returns false when nothing is retained, true for two or more; with exactly one retained item
     * it is true only if preSize does not exceed curDimRetainSize. Example: retainSize 1, preSize
     * 3, curDimRetainSize 2 gives false.
     */
    public boolean checkIsContainsAll(int retainSize, int preSize, int curDimRetainSize) {
        if (retainSize == 0) {
            return false;
        }
        if (retainSize == 1) {
            // 最后一个维度的成员需要特殊处理
            return preSize <= curDimRetainSize;
        }
        return true;
    }

    /**
     * Completes a member map before an OLAP query, and the order matters. Custom defaults come
     * first so later steps find the change-type, audit-trail, data-type and version sets. The
     * period union replaces the period set with a new HashSet, which addRefPeriods then adds to.
     * Page members, number-column members and preset-type members are filled in between.
     */
    public void dealQueryParam(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // 填充自定义维度的成员
        fillCustomMembers(queryParam,queryParameter);

        // Merges the summary periods into the period members so summary columns have cells to add
        // up.
        addAmountPeriodRange(queryParam,queryParameter);

        // 添加页面维度的成员
        addPageDims(queryParam,queryParameter);

        // 添加数值列所包含的维度成员
        addNumColDims(queryParam,queryParameter);

        // 填充特殊取值维度成员
        addSpecialMembers(queryParam,queryParameter);
        // 添加引用分析列的周期
        addRefPeriods(queryParam,queryParameter);
    }

    /**
     * Adds the lead periods that formula columns reference (collected by addFormulaRelDataCols),
     * so year-on-year or month-on-month cells are fetched too; duplicates collapse in the period
     * set.
     */
    private void addRefPeriods(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        List<String> refPeriods = queryParameter.getRefPeriods();
        if (refPeriods != null) {
            queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(refPeriods);
        }
    }

    /**
     * Fetches control balances for every buffered row and every balance column in one call. Each
     * member map gets the column member (when the column dimension is not the period) and the
     * period substituted through getMaxMonthMap, exactly as dealControlCols does. Duplicates are
     * dropped, and the result is keyed by control key.
     */
    public Map<String, IBudgetBalance> getAllBalances(AnalyseQueryParameter queryParameter) {

        List<String> controlDimensions = queryParameter.getControlDimensions();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> balanceCols = analyseColTypeGroup.getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys();

        List<Map<String, String>> balanceMemberList_new = new ArrayList<>(16);
        Set<String> balanceMemberJson = new HashSet<>(16);

        // Like dealControlCols, this puts the column member into the buffered row's own member map
        // when the column dimension is not the budget period.
        for (Map<String, String> balanceMemberMap : balanceMemberList) {
            for (String balanceCol : balanceCols) {
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }

                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod;
                if (colMember == null) {
                    // 汇总期间
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    // 列维度为预算期间
                    bPeriod = colKeys.get(colMember);
                } else {
                    // 如果列维度不是预算期间
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // 把列成员添加到balanceMemberMap中
                    balanceMemberMap.put(queryParameter.getColDimKey(),colKeys.get(colMember));
                }
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);

                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), queryParameter.getMaxMonthMap().get(bPeriod));
                // The JSON text of each map is the duplicate test, so a member combination shared
                // by several rows or columns is requested once.
                String membersJson = SerializationUtils.toJsonString(balanceMemberMap_new);
                if (balanceMemberJson.add(membersJson)) {
                    balanceMemberList_new.add(balanceMemberMap_new);
                }
            }
        }

        CommonServiceHelper.handleLogBySign(log,"AnalyseBudgetQueryService_queryBalance(members): ", balanceMemberList_new::toString,"AnalyseBudgetQueryService","queryBalance");

        // Page dimensions plus the budget period are passed as split keys to
        // queryBalanceWithPageDim.
        List<String> splitDimKeys = new ArrayList<>(queryParameter.getPageDimKeys());
        splitDimKeys.add(SysDimensionEnum.BudgetPeriod.getNumber());

        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalanceWithPageDim(queryParameter.getModelId(),
                queryParameter.getBizModelId(), balanceMemberList_new,splitDimKeys);

        Map<String, IBudgetBalance> balanceMap = new HashMap<>(16);
        balances.forEach(e -> {
            // Keys are built from each balance's own members along the control dimensions, giving
            // the same "dim_member!" layout as the static getCtlKey used in dealControlCols.
            balanceMap.put(instance.getCtlKey(e, controlDimensions), e);
        });
        return balanceMap;
    }

    /**
     * Sorts every non-dimension column key into groups on a new AnalyseColTypeGroup. Formula
     * columns ("formula<id>") record their id; "defcol" columns are custom; "numcol" columns are
     * number columns. The budget-actual rate, actual and balance types are derived in-row and pull
     * in hidden dependency columns; the control balance is a balance column; control-reference
     * types hang under a generated balance key; other presets are plain data columns. Hidden
     * columns get new array slots and are merged into colKeys at the end.
     */
    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        AnalyseColTypeGroup analyseColTypeGroup = new AnalyseColTypeGroup();
        Map<String, String> colKeys = queryParameter.getColKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, String> toAddKeyMap = new HashMap<>(16);
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);
        for (Map.Entry<String, String> colKey : colKeys.entrySet()) {
            String key = colKey.getKey();
            String value = colKey.getValue();

            // 维度列
            if (isDimensionCol(value,modelCacheHelper)) {
                continue;
            }

            // 添加到colMember映射
            addToColMemberMap(analyseColTypeGroup,key,value);

            AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
            if (preColType == null) {
                if (value.startsWith("formula")) {
                    analyseColTypeGroup.addFormulaCol(key);
                    // The setting id follows the prefix, so "formula123" gives id 123.
                    analyseColTypeGroup.addFormulaInfo(key,Long.parseLong(value.replace("formula","")));
                } else if (value.startsWith("defcol")) {
                    // 用户自定义列
                    analyseColTypeGroup.addDefCols(key);
                } else if (value.startsWith("numcol")) {
                    analyseColTypeGroup.addNumCols(key);
                }else {
                    analyseColTypeGroup.addOtherCol(key);
                }
                continue;
            }

            // The rate, actual and balance columns are computed from other columns of the same
            // column member, so those inputs are added as hidden columns if absent.
            switch (preColType) {
                case BUD_ACT_RATE:
                    analyseColTypeGroup.addPreFormulaCol(key);
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap,queryParameter, getBudActRateMap(colSettingMap), null, key);
                    break;
                case ACTUAL:
                    analyseColTypeGroup.addPreFormulaCol(key);
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap,queryParameter, getActualMap(colSettingMap), null, key);
                    break;
                case BALANCE:
                    analyseColTypeGroup.addPreFormulaCol(key);
                    addRelateDataCol(analyseColTypeGroup, toAddKeyMap,queryParameter, getBalanceMap(colSettingMap), null, key);
                    break;
                case CONTROL_BALANCE:
                    analyseColTypeGroup.addBalanceCol(key);
                    break;
                default:
                    if (preColType.getControlRefCol()) {
                        // 如果是余额类型引用列，先添加余额列
                        String balanceKey = getPreColKey(analyseColTypeGroup.getColMemberMap(),key,
                                colSettingMap.get(AnalysePreColType.CONTROL_BALANCE.getNumber()));
                        analyseColTypeGroup.addControlCol(balanceKey, key,colSettingMap.get(value));
                        // A new key takes the next free slot: its index is the current map size,
                        // and colKeyList grows in step so that list position and array index stay
                        // aligned for isAllColEmpty.
                        if (!queryParameter.getColKeyMap().containsKey(balanceKey)) {
                            queryParameter.getColKeyMap().put(balanceKey, queryParameter.getColKeyMap().size());
                            queryParameter.getColKeyList().add(balanceKey);
                            addToColMemberMap(analyseColTypeGroup,balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                            toAddKeyMap.put(balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                        }
                    } else {
                        analyseColTypeGroup.addDataCol(key);
                    }
                    break;
            }
        }

        // 添加引用了数据列的公式列的依赖数据列
        addFormulaRelDataCols(analyseColTypeGroup,queryParameter,colKeys,toAddKeyMap);

        colKeys.putAll(toAddKeyMap);

        return analyseColTypeGroup;
    }

    /**
     * Loads the stored expressions of the formula columns and finds which data columns (by id)
     * each one references. For analysis expressions such as year-on-year, it also works out the
     * lead periods. Every referenced column is then added as a hidden column per column member or
     * per lead period, and the formula-to-columns map is kept for permission checks.
     */
    private void addFormulaRelDataCols(AnalyseColTypeGroup analyseColTypeGroup, AnalyseQueryParameter queryParameter,
                                       Map<String, String> colKeys, Map<String, String> toAddKeyMap) {
        Map<String, Long> formulaMap = analyseColTypeGroup.getFormulaMap();
        if (formulaMap.size() == 0) {
            return;
        }

        QFilter qFilter = new QFilter("id", "in", formulaMap.values());
        DynamicObjectCollection cols = QueryServiceHelper.query("eb_execcolentity", "id, formula", new QFilter[] {qFilter});
        if (cols.size() == 0) {
            return;
        }
        List<String> toAddPeriods = new ArrayList<>(16);
        Map<String, Set<String>> formulaRelPeriodMap = new HashMap<>(16);
        List<Long> relDataIds = new ArrayList<>(16);
        Map<Long, List<Long>> formulaRelDataMap = new HashMap<>(16);
        for (DynamicObject col : cols) {
            long id = col.getLong("id");
            String formulaString = col.getString("formula");
            // The stored formula is JSON whose "expr" entry is the expression text;
            // getFormulaValue also reads its "fm" format entry.
            Map<String, String> formulaInfoMap = SerializationUtils.fromJsonString(formulaString,Map.class);
            String expr = formulaInfoMap.get("expr");
            List<Long> relDataList = new ArrayList<>(16);

            DataRow dataRow = new DataRow();
            dataRow.setExpression(expr);
            IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(),
                    null, null);
            // EmptyExpr means the text is not an analysis function, so it is parsed as an
            // Excel-style formula and its identifiers are collected from the tree.
            if (analyseExpr instanceof EmptyExpr) {
                Expr expression = FormulaEngine.parseFormula(expr);
                // Only a binary root is walked, so a formula made of a single reference or a
                // function call contributes no ids here.
                if (expression instanceof BinaryExpr) {
                    BinaryExpr binaryExpr = (BinaryExpr) expression;
                    addRelDataId(binaryExpr,relDataList);
                }
            } else {
                // Analysis-expression parameters are identifiers such as "A123"; the id is the
                // part after the first character.
                List<String> params = analyseExpr.getParams();
                Map<String, IDataRow> dataRowMap = new HashMap<>(16);
                params.forEach(e -> {
                    relDataList.add(Long.parseLong(e.substring(1)));
                    DataRow row = new DataRow();
                    row.setIndex(e);
                    row.setMetas(new HashMap<>(16));
                    dataRowMap.put(e,row);
                });
                analyseExpr.setDataRowMap(dataRowMap);
                // Lead periods are needed so the report also queries the periods the expression
                // compares against.
                addPeriod(analyseExpr, queryParameter, dataRow, formulaMap, colKeys, toAddPeriods, formulaRelPeriodMap, id);
            }

            formulaRelDataMap.put(id,relDataList);
            relDataIds.addAll(relDataList);
        }
        // Stored before the second query so addRefPeriods can add these periods to later OLAP
        // queries.
        queryParameter.setRefPeriods(toAddPeriods);

        // 查询依赖的数据列的列维度主键
        QFilter qf = new QFilter("id", "in", relDataIds);
        DynamicObjectCollection execCols = QueryServiceHelper.query("eb_execcolentity", "id, number", new QFilter[]{qf});
        if (execCols.size() == 0) {
            return;
        }
        // Maps each referenced setting id to its column number, which is also the key into the
        // column-setting map.
        Map<Long,String> colInfo = execCols.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number")));

        // 获取SchemeColSetting映射
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);

        for (Map.Entry<Long, List<Long>> entry : formulaRelDataMap.entrySet()) {
            Long formulaId = entry.getKey();
            List<Long> colIds = entry.getValue();
            for (Long colId : colIds) {
                String colKey = colInfo.get(colId);
                SchemeColSetting colSetting = colSettingMap.get(colKey);
                // One formula id can sit under several column keys, one per column member, and
                // each needs its own dependency columns.
                List<String> formulaKeys = getKeysByValue(formulaMap,formulaId);
                formulaKeys.forEach(e -> {
                    // With no lead periods recorded, the dependency follows the formula key's
                    // column member; otherwise one dependency column is made per lead period, and
                    // that period is also recorded as a referenced summary period.
                    Set<String> refPeriods = formulaRelPeriodMap.get(e);
                    if (refPeriods == null) {
                        addRelateDataCol(analyseColTypeGroup, toAddKeyMap,queryParameter, colSetting, null, e);
                        queryParameter.addRefColTypes(colSetting);
                    } else {
                        for (String refPeriod : refPeriods) {
                            addRelateDataCol(analyseColTypeGroup, toAddKeyMap,queryParameter, colSetting, refPeriod, e);
                            queryParameter.addRefColTypes(colSetting);
                            queryParameter.addReferAmountPeriods(refPeriod);
                        }
                    }
                });
            }
        }
        // relDataColNotHasPerm reads this map to blank a formula when any input column is denied.
        queryParameter.setFormulaRelDataMap(formulaRelDataMap);
    }

    /**
     * Collects the lead periods an analysis expression reaches. When the column dimension is the
     * budget period, each formula key is resolved to its periods (all summary periods for the
     * summary column, otherwise the key's period if it is queried). The expression is re-parsed
     * per period, the leads not yet queried go into toAddPeriods, and all leads are kept per key.
     * With any other column dimension, each queried period is applied to a fresh expression
     * instance.
     */
    private void addPeriod(IAnalyseExpr analyseExpr, AnalyseQueryParameter queryParameter, DataRow dataRow, Map<String, Long> formulaMap,
                           Map<String, String> colKeys, List<String> toAddPeriods, Map<String, Set<String>> formulaRelPeriodMap,
                           long id) {
        String colDimKey = queryParameter.getColDimKey();
        List<String> controlKeys = null;
        List<String> curPeriods = new ArrayList<>(16);
        List<String> periodNumbers = queryParameter.getQueryParam().get(SysDimensionEnum.BudgetPeriod.getNumber());
        Map<String,String> commonMap = new HashMap<>(16);
        // The same map object is shared with every parse below, so writing the period into it
        // changes what the next parse or getMetas call sees.
        analyseExpr.setCommMemberMap(commonMap);
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(colDimKey)) {
            controlKeys = getKeysByValue(formulaMap,id);
            for (String controlKey : controlKeys) {
                boolean checkContain = true;
                // Stripping "_formula<id>" and "entryentity_" leaves the column-member part of the
                // key, for example "amountrange" for the summary column.
                String replace = controlKey.replace("_formula" + id, "");
                replace = replace.replace("entryentity_", "");
                Set<String> periods = new HashSet<>(16);
                if ("amountrange".equals(replace)) {
                    periods.addAll(queryParameter.getAmountPeriods());
                    // For the summary column every lead is added even when already queried;
                    // duplicates collapse when addRefPeriods adds them into the period set.
                    checkContain = false;
                } else {
                    String colDimNumber = colKeys.get(replace);
                    if (periodNumbers.contains(colDimNumber)) {
                        periods.add(colDimNumber);
                    }
                }

                Set<String> allLeadPeriods = new HashSet<>(16);
                for (String period : periods) {
                    commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), period);
                    IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow, analyseExpr.getModelCacheHelper(),
                            analyseExpr.getDataRowMap(), commonMap);
                    Map<String, Set<String>> metas = analyseExpr_new.getMetas();
                    if (metas == null) {
                        continue;
                    }
                    Set<String> leadPeriods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (leadPeriods == null) {
                        continue;
                    }
                    allLeadPeriods.addAll(leadPeriods);

                    for (String leadPeriod : leadPeriods) {
                        if (checkContain && periodNumbers.contains(leadPeriod)) {
                            continue;
                        }
                        toAddPeriods.add(leadPeriod);
                    }
                }

                // formulaRelPeriodMap tells addFormulaRelDataCols to build one dependency column
                // per lead period for this key.
                formulaRelPeriodMap.put(controlKey,allLeadPeriods);
            }
            return;
        }

        curPeriods.addAll(periodNumbers);

        // A new instance of the same expression class is built for every period; it shares params,
        // data rows and the member map, and the period written into commonMap just before
        // leadPeriod is the one it resolves against.
        for (String curPeriod : curPeriods) {
            Class<? extends IAnalyseExpr> aClass = analyseExpr.getClass();
            IAnalyseExpr tmp = TypesContainer.createInstance(aClass);
            tmp.setParams(analyseExpr.getParams());
            tmp.setCommMemberMap(analyseExpr.getCommMemberMap());
            tmp.setDataRowMap(analyseExpr.getDataRowMap());
            tmp.setModelCacheHelper(analyseExpr.getModelCacheHelper());
            commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), curPeriod);
            leadPeriod(tmp,toAddPeriods,periodNumbers);
        }
    }

    /**
     * Reverse lookup that returns every key mapped to the given value, in the map's iteration
     * order; an empty map gives an empty list.
     */
    private List<String> getKeysByValue(Map<String, Long> map, Long entryKey) {
        List<String> keyList = new ArrayList<>(16);
        if (map.size() == 0) {
            return keyList;
        }
        map.forEach((key,value) -> {
            if (value.equals(entryKey)) {
                keyList.add(key);
            }
        });
        return keyList;
    }

    /**
     * Walks a binary expression tree left then right and records the id of every identifier leaf.
     * Identifiers are "A" followed by digits, so "A12" adds 12; literals and function calls add
     * nothing, and an identifier in another form makes Long.parseLong throw.
     */
    private void addRelDataId(BinaryExpr binaryExpr,List<Long> relDataList) {
        Expr left = binaryExpr.getLeft();
        if (left instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) left,relDataList);
        } else if (left instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) left;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }

        Expr right = binaryExpr.getRight();
        if (right instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) right,relDataList);
        } else if (right instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) right;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }
    }

    /**
     * Adds the expression's budget-period leads that are not among the queried periods; if the
     * expression gives no metas or no period entry, nothing is added.
     */
    private void leadPeriod(IAnalyseExpr analyseExpr,List<String> toAddPeriods,List<String> periodNumbers) {
        Map<String, Set<String>> metas = analyseExpr.getMetas();
        if (metas == null) {
            return;
        }
        Set<String> periods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (periods == null) {
            return;
        }
        for (String period : periods) {
            if (!periodNumbers.contains(period)) {
                toAddPeriods.add(period);
            }
        }
    }

    /**
     * Records which column member a column key belongs to by removing the "entryentity_" prefix
     * and the "_<number>" suffix, e.g. "entryentity_p1_budget" with number "budget" gives "p1".
     * The summary key gives "amountrange", which is not recorded, so later lookups return null and
     * callers treat that as the summary column.
     */
    private void addToColMemberMap(AnalyseColTypeGroup analyseColTypeGroup,String key,String colNumber) {
        String controlKey = key.replace("entryentity_","");
        controlKey = controlKey.replace("_" + colNumber,"");
        if (!"amountrange".equals(controlKey)) {
            analyseColTypeGroup.addColMember(key, controlKey);
        }
    }

    /**
     * Single-setting form; the setting is wrapped into a one-entry map keyed by its number.
     */
    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup, Map<String, String> toAddKeyMap,
                                  AnalyseQueryParameter queryParameter, SchemeColSetting colSetting, String period, String colKey) {
        addRelateDataCol(analyseColTypeGroup, toAddKeyMap,queryParameter, Collections.singletonMap(colSetting.getNumber(),
                colSetting), period, colKey);
    }

    /**
     * Adds, for one column key, every hidden column it depends on. Each key is built from the
     * column member of colKey, or from an explicit lead period. Keys already present are skipped;
     * new ones get the next array slot and are sorted as control-reference or plain data columns.
     * Control-reference ones also get their balance column. Every new key is noted in toAddKeyMap
     * for the later merge into colKeys.
     */
    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup, Map<String, String> toAddKeyMap,
                                  AnalyseQueryParameter queryParameter, Map<String, SchemeColSetting> colSettingMap,
                                  String period,String colKey) {
        Map<String,String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        Set<String> colSet = new HashSet<>();
        SchemeColSetting balanceCol = getSchemeColSettingMap(queryParameter).get(AnalysePreColType.CONTROL_BALANCE.getNumber());
        for (Map.Entry<String, SchemeColSetting> entry : colSettingMap.entrySet()) {
            String number = entry.getKey();
            SchemeColSetting colSetting = entry.getValue();
            String preColKey;
            if (period == null) {
                preColKey = getPreColKey(colMemberMap, colKey, colSetting);
            } else {
                // A lead period is turned into a key part by replacing dots with underscores and
                // lower-casing, so period "X.Y1" and number n give "entryentity_x_y1_" + n.
                preColKey = "entryentity_" + period.replaceAll("\\.","_").toLowerCase()+"_"+number;
            }
            if (colKeyMap.containsKey(preColKey)) {
                continue;
            }
            // colSet keeps a key that is added twice within one call from taking two slots.
            if (colSet.add(preColKey)) {
                colKeyMap.put(preColKey, colKeyMap.size());
                colKeyList.add(preColKey);
                addToColMemberMap(analyseColTypeGroup,preColKey,number);
                AnalysePreColType colType = AnalysePreColType.getColByNumber(number);
                if (colType != null && colType.getControlRefCol()) {
                    String balanceKey = getPreColKey(colMemberMap, preColKey, balanceCol);
                    analyseColTypeGroup.addControlCol(balanceKey, preColKey,colSetting);
                    if (!colKeyMap.containsKey(balanceKey) && colSet.add(balanceKey)) {
                        colKeyMap.put(balanceKey, colKeyMap.size());
                        colKeyList.add(balanceKey);
                        addToColMemberMap(analyseColTypeGroup,balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                        toAddKeyMap.put(balanceKey, AnalysePreColType.CONTROL_BALANCE.getNumber());
                    }
                } else {
                    analyseColTypeGroup.addDataCol(preColKey);
                }
                // Recording the number lets colKeys resolve the new hidden key to its column type
                // after classification ends.
                toAddKeyMap.put(preColKey, number);
            }
        }
    }

    /**
     * Widens the change-type, audit-trail, data-type and version members so that preset columns
     * reading fixed members (occupy, execute, initial actual, budget occupy, total adjust) find
     * their cells. fillCustomMembers runs earlier in dealQueryParam, so these four sets exist for
     * dimensions in the dataset.
     */
    private void addSpecialMembers(Map<String, Set<String>> queryInfo,AnalyseQueryParameter queryParameter) {
        // 变动类型、审核轨迹、数据类型和版本维度按列类型补充取值成员
        Set<String> tmp = queryInfo.get(SysDimensionEnum.ChangeType.getNumber());
        Set<String> changeTypeMembers = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.AuditTrail.getNumber());
        Set<String> auditTrails = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.DataType.getNumber());
        Set<String> dataTypes = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.Version.getNumber());
        Set<String> versions = new HashSet<>(tmp);

        // Page-wide ("#") denials decide which fixed members are still fetched.
        Map<String, List<SchemeColSetting>> notHasPermColMap = queryParameter.getNotHasPermColSettings();
        // With no page-wide permission restriction, every member that any preset column type reads is added.
        if (!queryParameter.isCheckDimPerm() || notHasPermColMap == null || notHasPermColMap.get("#") == null) {
            // These are the fixed members that replaceDimRangeByPreColType assigns to the occupy,
            // execute and initial-actual columns.
            changeTypeMembers.add("Occupation");
            changeTypeMembers.add("Execute");
            changeTypeMembers.add("ActualChanges");

            auditTrails.add("EntityInput");
            auditTrails.add("BudgetOccupation");
            // 设置总调整变动类型对应的审核轨迹
            String adjustAuditTrail = queryParameter.getAdjustAuditTrail();
            if (StringUtils.isNotEmpty(adjustAuditTrail)) {
                auditTrails.add(adjustAuditTrail);
            }

            // 设置总处理变动类型对应的审核轨迹
            String adjpstAuditTrail = queryParameter.getAdjpstAuditTrail();
            if (StringUtils.isNotEmpty(adjpstAuditTrail)) {
                auditTrails.add(adjpstAuditTrail);
            }

            dataTypes.add("Actual");
            versions.add("ACTUAL");
        } else {
            // Starts from the query's own members and removes or adds members according to which
            // preset types are denied.
            List<SchemeColSetting> notHasPermColSettings = notHasPermColMap.get("#");
            if (notHasPermColSettings != null) {
                List<String> notHasPermColNumbers = notHasPermColSettings.stream().map(SchemeColSetting::getNumber).collect(Collectors.toList());
                // Denied budget removes the page's audit trails; denied budget and budget occupy
                // together empty all four sets, and then only the members of still-permitted
                // actual types are added back.
                if (notHasPermColNumbers.contains(AnalysePreColType.BUDGET.getNumber())) {
                    auditTrails.clear();
                    if (notHasPermColNumbers.contains(AnalysePreColType.BUD_OCCUPY.getNumber())) {
                        changeTypeMembers.clear();
                        dataTypes.clear();
                        versions.clear();
                    }
                }

                // Each actual-type column that is not denied re-adds its change type together with
                // the shared audit trail, data type and version.
                if (!notHasPermColNumbers.contains(AnalysePreColType.OCCUPY.getNumber())) {
                    changeTypeMembers.add("Occupation");
                    auditTrails.add("EntityInput");
                    dataTypes.add("Actual");
                    versions.add("ACTUAL");
                }
                if (!notHasPermColNumbers.contains(AnalysePreColType.EXECUTE.getNumber())) {
                    changeTypeMembers.add("Execute");
                    auditTrails.add("EntityInput");
                    dataTypes.add("Actual");
                    versions.add("ACTUAL");
                }
                if (!notHasPermColNumbers.contains(AnalysePreColType.INIT_ACTUAL.getNumber())) {
                    changeTypeMembers.add("ActualChanges");
                    auditTrails.add("EntityInput");
                    dataTypes.add("Actual");
                    versions.add("ACTUAL");
                }
                if (!notHasPermColNumbers.contains(AnalysePreColType.BUD_OCCUPY.getNumber())) {
                    auditTrails.add("BudgetOccupation");
                }
            }
        }

        // Copies are written back so the caller's original sets are not changed in place.
        queryInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeMembers);
        queryInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);
        queryInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypes);
        queryInfo.put(SysDimensionEnum.Version.getNumber(), versions);
    }

    /*
     * 将汇总范围的成员添加到查询参数中
     */
    private void addAmountPeriodRange(Map<String, Set<String>> queryParam,AnalyseQueryParameter queryParameter) {
        // The period set becomes the union of the summary periods and the selected period members,
        // held in a new set.
        Set<String> amountPeriods = queryParameter.getAmountPeriods();

        Set<String> members = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> periods = new HashSet<>(amountPeriods);
        periods.addAll(members);
        queryParam.put(SysDimensionEnum.BudgetPeriod.getNumber(),periods);
    }

    /*
     * 遍历所有取值维度，并且填充自定义维度的默认成员
     */
    public void fillCustomMembers(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // Gives every dataset dimension that the query map lacks a single default member: the
        // "none" member for the internal-company dimension, otherwise the root member in the
        // dataset's view. The default is also stored in dimMembers so rows and balance keys carry
        // it. A dimension without a root member stops the query with KDBizException.
        Long datasetId = queryParameter.getDatasetId();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);

        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (queryParam.containsKey(number)) {
                return;
            }

            Set<String> customMembers = new HashSet<>(16);
            String defaultMember;
            if (SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
                defaultMember = e.getNoneNumber();
            } else {
                Member rootMember = modelCacheHelper.getRootMember(number,dimViewMap.get(number));
                if (rootMember == null) {
                    log.info(String.format("dim:%s,view:%d",number,dimViewMap.get(number)));
                    throw new KDBizException(ResManager.loadResFormat("维度%1未查询到根成员，请检查。", "AnalyseBudgetQueryService_1", "epm-eb-business",number));
                }
                defaultMember = rootMember.getNumber();
            }
            customMembers.add(defaultMember);
            queryParam.put(number, customMembers);
            dimMembers.put(number, defaultMember);
        });
    }

    /**
     * Completes one row whose row-dimension members are already in analyseData. The member map is
     * built from the page and default members plus this row's members. Then, in order, it fills
     * data columns, the derived columns that read them, number columns, and formula columns that
     * can read all of these. A copy of the row and its member map are buffered, and every 5000
     * rows (when dealBalance is true) balances are fetched and the buffer is flushed.
     */
    public void fillOtherData(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<MembersKey, IKDCell> dataMap,
                              Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows, Boolean dealBalance,
                              Boolean hasRowPerm) {
        // A copy, so each row's member map stays independent while buffered in balanceMemberList.
        Map<String, String> dimMembers_new = new HashMap<>(queryParameter.getDimMembers());
        Map<String, String> colKeys = queryParameter.getColKeys();
        queryParameter.getRowDimControlKeys().forEach(e -> {
            // colKeys maps a row control key to its dimension number; the row's member in that
            // slot becomes that dimension's member.
            dimMembers_new.put(colKeys.get(e), getDimMemberFromObjectArray(analyseData, e, queryParameter.getColKeyMap()));
        });

        dealDataCols(queryParameter, analyseData, dataMap, dimMembers_new,hasRowPerm);
        dealPreFormulaCols(queryParameter, analyseData);
        dealNumCols(queryParameter, analyseData, dataMap, dimMembers_new);

        dealFormulaCols(queryParameter, analyseData,colSettingMap,dataRows,dimMembers_new,dataMap);
        // addDimMember reuses the same array for the next member, so the buffer needs its own
        // copy.
        Object[] tmp = new Object[analyseData.length];
        System.arraycopy(analyseData, 0, tmp, 0, analyseData.length);
        queryParameter.getTmpData().add(tmp);
        queryParameter.addBalanceMember(dimMembers_new);
        // dealBalance is a Boolean and is unboxed here. The 5000-row threshold bounds the size of
        // one balance query; getAnalyseData flushes whatever is left below it.
        if (dealBalance && queryParameter.getTmpData().size() >= 5000) {
            Map<String, IBudgetBalance> balanceMap = getAllBalances(queryParameter);
            CommonServiceHelper.handleLogBySign(log,"AnalyseBudgetQueryService_queryBalance: ", ()->JSONUtils.toString(balanceMap),"AnalyseBudgetQueryService","queryBalance");
            // 处理用户自定义列
            dealOtherCols(queryParameter, analyseData, balanceMap);

            // 处理余额及其引用列类型
            dealControlCols(queryParameter, balanceMap,null, colSettingMap, dataRows, dataMap);
        }
    }

    /**
     * Each row is indexed "A" + setting id and its lead is "0". Shown non-formula columns, and any
     * column referenced by a formula, become DATA rows that the formula engine can resolve.
     */
    public List<IDataRow> convertToDataRows(List<SchemeColSetting> schemeColSettings,AnalyseQueryParameter queryParameter) {
        List<IDataRow> dataRows = new ArrayList<>(16);
        // 转换
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            // 展示的非公式列及被公式引用的列
            if ((schemeColSetting.getShow() &&
                    schemeColSetting.getColType() != SchemeColType.FORMULA)
                    || isRefCol(schemeColSetting.getNumber(),queryParameter)) {
                DataRow dataRow = new DataRow();
                dataRow.setIndex("A"+schemeColSetting.getId());
                dataRow.setDataRowType(DataRowEnum.DATA);
                dataRow.setLead("0");
                dataRows.add(dataRow);
            }
        }
        return dataRows;
    }

    /**
     * A column counts as referenced when its number matches any setting gathered by
     * addRefColTypes.
     */
    private boolean isRefCol(String number, AnalyseQueryParameter queryParameter) {
        Set<SchemeColSetting> colSettings = queryParameter.getRefColTypes();
        if (colSettings == null) {
            return false;
        }
        List<String> colSettingNumbers = colSettings.stream().map(SchemeColSetting::getNumber).collect(Collectors.toList());
        return colSettingNumbers.contains(number);
    }
    /*
     * 判断该行数据除维度列外的所有列是否均为空值或0
     */
    public boolean isAllColEmpty(Object[] analyseData, Map<String, String> colKeys, List<String> colKeyList, IModelCacheHelper modelCacheHelper, boolean dealGroupControlAccount) {
        // Treats a row as empty when every non-dimension cell is null, a zero BigDecimal, an empty
        // string, "0" or "notPermCell". Control columns are skipped unless group-control accounts
        // are handled. A rate string such as "0.00%" counts as content. colKeyList is read by
        // array index, so it must be at least as long as the row.
        if (analyseData == null) {
            return true;
        }
        for (int i = 0; i < analyseData.length; i++) {
            String colKey = colKeyList.get(i);
            if (isDimensionCol(colKeys.get(colKey),modelCacheHelper)) {
                // 维度列不考虑
                continue;
            }
            // Control columns are recognised by key substring, see isControlCol.
            if (!dealGroupControlAccount && isControlCol(colKey)) {
                // 不处理组控科目时，控制列不考虑
                continue;
            }
            // A value that is neither a non-zero BigDecimal nor a non-empty string other than "0"
            // or "notPermCell" is treated as empty.
            Object value = analyseData[i];
            if (isNotZero(value)) {
                return false;
            }
            if (isNotEmptyStr(value)) {
                return false;
            }
        }
        return true;
    }

    private boolean isControlCol(String colKey) {
        // Matches keys containing "_control_" or "_controltype"; any other key is not a control
        // column.
        return colKey != null && (colKey.contains("_control_") || colKey.contains("_controltype"));
    }

    /*
     * 判断值是否是非零金额
     */
    private boolean isNotZero(Object value) {
        // Only BigDecimal values are tested for zero here; other types fall through to
        // isNotEmptyStr.
        if (value instanceof BigDecimal) {
            BigDecimal decimalValue = (BigDecimal) value;
            return !MathUtils.isZero(decimalValue);
        }
        return false;
    }

    /*
     * 判断值是否是不空的字符串
     */
    private boolean isNotEmptyStr(Object value) {
        // Compares the value's string form, so a non-BigDecimal number such as an Integer 5 counts
        // as content because its text is not "0".
        if (value == null) {
            return false;
        }
        String strValue = value.toString();
        if (StringUtils.isEmpty(strValue)) {
            return false;
        }
        return StringUtils.notEquals("0", strValue) && StringUtils.notEquals("notPermCell", strValue);
    }

    /*
     * 处理预算数据列值
     */
    private void dealDataCols(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<MembersKey, IKDCell> dataMap, Map<String, String> dimMembers, Boolean hasRowPerm) {
        // Fills the plain data columns of one row. It skips a column with no setting or one denied
        // page-wide, and puts the column member and the preset type's fixed members into the
        // member map. Then it either reads the single cell or, for the summary column, adds the
        // cells of every summary period. Denials at column, period, row or cell level write
        // "notPermCell" instead of a value. Budget occupy is shown negated, and numbers are
        // rounded to the metric's display scale.
        List<String> dataCols = queryParameter.getAnalyseColTypeGroup().getDataCols();
        if (dataCols == null) {
            return;
        }
        Map<String, String> colKeys = queryParameter.getColKeys();
        String colDimKey = queryParameter.getColDimKey();
        String[] dimensionList = queryParameter.getDimensionList();
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        DimMemberPermChecker checker = getDimPermChecker(queryParameter);
        Map<String, Integer> metricDisplay = queryParameter.getMetricDisplay();
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);
        // The label lets a denial found inside the period loop move straight on to the next data
        // column.
        dataColLoop:
        for (String dataCol : dataCols) {
            SchemeColSetting colSetting = colSettingMap.get(colKeys.get(dataCol));
            if (colSetting == null) {
                continue;
            }

            if (checkCurColTypeNotHasPerm(queryParameter,colSetting,"#")) {
                continue;
            }
            // For the summary column the column member is null, which selects the summary branch
            // below.
            Map<String, String> memberMap = addColDimMember(queryParameter, dataCol, dimMembers, colDimKey);
            // Occupy, execute and similar types read fixed change-type, audit-trail, data-type and
            // version members instead of the page's ones.
            replaceDimRangeByPreColType(queryParameter, memberMap, colSetting);
            String colMember = memberMap.get(colDimKey);
            Object result = null;
            Integer colIndex;
            // The "Metric" member picks the display scale from metricDisplay at the end.
            String metricNumber = memberMap.get("Metric");

            if (colMember != null) {
                if (checkCurColTypeNotHasPerm(queryParameter,colSetting,colMember)) {
                    result = "notPermCell";
                    setValue(analyseData, dataCol, result, queryParameter.getColKeyMap());
                    continue;
                }

                // && binds tighter than ||: a known row result (hasRowPerm not null) decides, and
                // only when the row was not checked is the cell itself checked.
                if (hasRowPerm != null && !hasRowPerm
                        || hasRowPerm == null && checkCellDimNotHasPerm(queryParameter, memberMap, checker)) {
                    result = "notPermCell";
                    setValue(analyseData, dataCol, result, queryParameter.getColKeyMap());
                    continue;
                }
                // Cells are looked up by a MembersKey built from the member map in dimensionList
                // order, matching how dataMap was filled.
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                IKDCell cell = dataMap.get(membersKey);
                if (cell != null) {
                    result = cell.getValue().getValue();
                    // 预算占用取反展示
                    if (AnalysePreColType.BUD_OCCUPY.getNumber().equals(colSetting.getNumber())) {
                        // Budget occupy is shown with its sign reversed; for example a stored 30
                        // is shown as -30.
                        result = ConvertUtils.toDecimal(cell.getValue().getValue()).negate();
                    }
                }
            } else {
                // Denial of the summary column as a whole is recorded under "amountRange" by
                // filterColDimPerm.
                if (checkCurColTypeNotHasPerm(queryParameter, colSetting, "amountRange")) {
                    result = "notPermCell";
                    setValue(analyseData, dataCol, result, queryParameter.getColKeyMap());
                    continue;
                }
                // Null until the first period is checked; the cell-level result for that period is
                // then reused for every other summary period.
                Boolean hasNotCellPerm = null;
                for (String amountPeriod : amountPeriods) {
                    if (checkCurColTypeNotHasPerm(queryParameter, colSetting, amountPeriod)) {
                        result = "notPermCell";
                        setValue(analyseData, dataCol, result, queryParameter.getColKeyMap());
                        continue dataColLoop;
                    }

                    memberMap.put(colDimKey, amountPeriod);
                    if (hasNotCellPerm == null) {
                        hasNotCellPerm = hasRowPerm != null && !hasRowPerm || hasRowPerm == null && checkCellDimNotHasPerm(queryParameter, memberMap, checker);
                    }

                    // One denied period blanks the whole summary cell rather than giving a partial
                    // sum.
                    if (hasNotCellPerm) {
                        result = "notPermCell";
                        setValue(analyseData, dataCol, result, queryParameter.getColKeyMap());
                        continue dataColLoop;
                    }
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    if (cell != null) {
                        // The sum starts at zero only once a cell exists, so a summary with no
                        // cells stays empty rather than showing 0.
                        if (result == null) {
                            result = BigDecimal.ZERO;
                        }
                        if (result instanceof BigDecimal) {
                            // 预算占用按相减累计
                            if (AnalysePreColType.BUD_OCCUPY.getNumber().equals(colSetting.getNumber())) {
                                // Budget occupy is summed by subtraction so it keeps the negated
                                // sign of the single-period case: cells 10 and 5 give 0-10-5 =
                                // -15.
                                result = ((BigDecimal) result).subtract(ConvertUtils.toDecimal(cell.getValue().getValue()));
                                continue;
                            }
                            result = ((BigDecimal) result).add(ConvertUtils.toDecimal(cell.getValue().getValue()));
                        }
                    }
                }
            }

            // Only numeric results are rounded; a metric with no display entry keeps its own
            // scale.
            if (result instanceof BigDecimal && metricDisplay.get(metricNumber) != null) {
                result = ((BigDecimal) result).setScale(metricDisplay.get(metricNumber), RoundingMode.HALF_UP);
            }

            colIndex = queryParameter.getColKeyMap().get(dataCol);
            if (colIndex != null) {
                // The index overload writes only numbers and percent strings, so a null result
                // leaves the cell untouched; "notPermCell" is written earlier through the
                // key-based overload for that reason.
                setValue(analyseData, result, colIndex);
            }
        }
    }

    /**
     * Returns a read-permission checker only when there is something left to check per cell. The
     * result is null when dimension checks are off, no permission groups exist, the dataset's
     * dimensions match no group, or the matched dimensions equal those already checked at page
     * level. Otherwise the checker is obtained for the current user from the thread-local cache.
     */
    private DimMemberPermChecker getDimPermChecker(AnalyseQueryParameter queryParameter) {
        if (!queryParameter.isCheckDimPerm()) {
            return null;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null) {
            return null;
        }
        List<String> dimNums = Arrays.asList(queryParameter.getDimensionList());
        Set<String> matchedDims = matchNeedCheckPermDims(permDimGroups,dimNums);
        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();
        if (matchedDims.isEmpty()) {
            return null;
        }
        if (hasCheckedPermDims != null && matchedDims.containsAll(hasCheckedPermDims)
            && hasCheckedPermDims.containsAll(matchedDims)) {
            return null;
        }
        return EpmThreadLocalUtils.getDimPermChecker(queryParameter.getModelId(),queryParameter.getBizModelId(),dimNums, UserUtils.getUserId(), DimMembPermType.READ);
    }

    /**
     * Checks a full member combination against the checker. A null checker, or one with every
     * permission, means access. Members not found in the dataset's views are left out of the check
     * instead of failing it.
     */
    private boolean checkCellDimNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, String> memberMap,DimMemberPermChecker checker) {
        if (checker == null || checker.hasAllPerm()) {
            return false;
        }

        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, PermMemberItem> memberItemMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            String dimKey = entry.getKey();
            String member = entry.getValue();
            Member mem = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), member);
            if (mem != null) {
                memberItemMap.put(dimKey, new PermMemberItem(true, mem));
            }
        }

        return !checker.checkPerm(memberItemMap);
    }

    /**
     * True when the setting's number is listed as denied under permKey: "#" for page-wide, a
     * column member, a summary period, or "amountRange".
     */
    private boolean checkCurColTypeNotHasPerm(AnalyseQueryParameter queryParameter,SchemeColSetting colSetting, String permKey) {
        boolean notHasPerm = false;
        if (queryParameter.isCheckDimPerm() && queryParameter.getNotHasPermColSettings() != null) {
            List<SchemeColSetting> noPermColSettings = queryParameter.getNotHasPermColSettings().get(permKey);
            if (noPermColSettings != null) {
                List<String> notHasPermColNumbers = noPermColSettings.stream().map(SchemeColSetting::getNumber).collect(Collectors.toList());
                if (notHasPermColNumbers.contains(colSetting.getNumber())) {
                    notHasPerm = true;
                }
            }
        }
        return notHasPerm;
    }

    /**
     * True when any non-null setting in the map is denied, so a value derived from several column
     * types is hidden if one input is hidden.
     */
    private boolean checkCurColTypeNotHasPerm(AnalyseQueryParameter queryParameter,Map<String, SchemeColSetting> colSettingMap,
                                              List<String> permKeys, Map<String, String> dimMemberMap,
                                              Map<String, Boolean> permMap, DimMemberPermChecker checker) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }

        for (SchemeColSetting colSetting : colSettingMap.values()) {
            if (colSetting == null) {
                continue;
            }

            if (!checkSingleColTypeNotHasPerm(queryParameter,colSetting, permKeys, dimMemberMap, permMap, checker)) {
                continue;
            }
            // 任一列类型无权限即视为无权限
            return true;
        }
        return false;
    }

    /**
     * Decides one column type's permission, with results cached in permMap by column number. A
     * listed denial under any of the given keys wins first. Otherwise the member combination, with
     * the type's fixed members, goes through the cell-level checker. Both outcomes are cached so
     * the same row does not check the same type twice.
     */
    private boolean checkSingleColTypeNotHasPerm(AnalyseQueryParameter queryParameter,SchemeColSetting colSetting,
                                                 List<String> permKeys, Map<String, String> dimMemberMap,
                                                 Map<String, Boolean> permMap, DimMemberPermChecker checker) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        Boolean notHasPerm = permMap.get(colSetting.getNumber());
        if (notHasPerm != null) {
            return notHasPerm;
        }

        Map<String, List<SchemeColSetting>> notHasPermColMap = queryParameter.getNotHasPermColSettings();
        if (notHasPermColMap != null) {
            for (String permKey : permKeys) {
                List<SchemeColSetting> notHasPermColSettings = notHasPermColMap.get(permKey);
                if (notHasPermColSettings != null) {
                    List<String> noPermColNumbers = notHasPermColSettings.stream().map(SchemeColSetting::getNumber).collect(Collectors.toList());
                    if (noPermColNumbers.contains(colSetting.getNumber())) {
                        permMap.put(colSetting.getNumber(), Boolean.TRUE);
                        return true;
                    }
                }
            }
        }

        // A copy, so fixed members for this type do not alter the map shared with other types.
        Map<String, String> tmp = new HashMap<>(dimMemberMap);
        replaceDimRangeByPreColType(queryParameter,tmp,colSetting);
        notHasPerm = checkCellDimNotHasPerm(queryParameter, tmp, checker);
        permMap.put(colSetting.getNumber(), notHasPerm);
        return notHasPerm;
    }

    /*
     * 向analyseData中设置值
     */
    private void setValue(Object[] analyseData, Object result, int index) {
        // Writes the value only when ConvertUtils.toDecimal gives a number for it, or when its
        // text ends with "%". A null result therefore leaves the cell as it was.
        BigDecimal bigDecimal = ConvertUtils.toDecimal( result);
        if (bigDecimal != null || (result != null && result.toString().endsWith("%"))) {
            analyseData[index] = result;
        }
    }

    /*
     * 处理预先计算数据列的引用列，如执行率、实际数、余额
     */
    public void dealPreFormulaCols(AnalyseQueryParameter queryParameter,Object[] analyseData) {
        // Fills the columns derived from other cells of the same row and column member. The
        // budget-actual rate is (occupy + execute + initial actual) / budget in percent, actual is
        // that sum, and balance is budget minus the actual types and budget occupy. A
        // "notPermCell" input leaves the derived cell empty.
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> preFormulaCols = analyseColTypeGroup.getPreFormulaCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);
        // The budget input key is built from the same column member as the derived column through
        // getPreColKey.
        SchemeColSetting budgetColSetting = colSettingMap.get(AnalysePreColType.BUDGET.getNumber());
        for (String preFormulaCol : preFormulaCols) {
            SchemeColSetting colSetting = colSettingMap.get(colKeys.get(preFormulaCol));
            if (colSetting == null) {
                continue;
            }

            List<String> colKeyList = queryParameter.getColKeyList();
            Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
            // A derived column without a slot is skipped.
            int colIndex = colKeyMap.getOrDefault(preFormulaCol,-1);
            if (colIndex == -1) {
                continue;
            }
            // Switched on the setting number, so only the literal numbers "budactrate", "actual"
            // and "balance" are handled.
            switch (colSetting.getNumber()) {
                case "budactrate":
                    Object actualDataObj = getActualData(colMemberMap, preFormulaCol, analyseData, colKeyList, colKeyMap,colSettingMap);
                    Object budgetValueObj = getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, budgetColSetting), colKeyList, colKeyMap);
                    // An unreadable input leaves the rate blank instead of computing from a
                    // partial sum.
                    if ("notPermCell".equals(actualDataObj) || "notPermCell".equals(budgetValueObj)) {
                        break;
                    }

                    BigDecimal actualData = ConvertUtils.toDecimal( actualDataObj);
                    BigDecimal budgetValue = ConvertUtils.toDecimal( budgetValueObj);
                    // Both sides must exist: an actual with no input cells (null sum) or a missing
                    // budget leaves the rate empty.
                    if (actualData != null && budgetValue != null) {
                        if (budgetValue.compareTo(BigDecimal.ZERO) == 0 || actualData.compareTo(BigDecimal.ZERO) == 0) {
                            // A zero on either side gives "0.00%" rather than dividing by zero.
                            analyseData[colIndex] = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP) + "%";
                        } else {
                            // Example: actual 30 and budget 120 give 3000/120 = "25.00%".
                            analyseData[colIndex] =
                                    actualData.multiply(BigDecimal.TEN.pow(2))
                                            .divide(budgetValue, 2, RoundingMode.HALF_UP)
                                            + "%";
                        }
                    }
                    break;
                case "actual":
                    // Actual is written only as a number, so a null sum leaves the cell empty.
                    Object actualDataObj1 = getActualData(colMemberMap, preFormulaCol, analyseData, colKeyList, colKeyMap,colSettingMap);
                    if (!"notPermCell".equals(actualDataObj1)) {
                        setValue(analyseData, ConvertUtils.toDecimal( actualDataObj1), colIndex);
                    }
                    break;
                case "balance":
                    // Example: budget 100 with occupy 20, execute 30, initial actual 0 and
                    // budget-occupy cell 10 gives 100-20-30-0-10 = 40.
                    Object balanceData = getBalanceData(colMemberMap, preFormulaCol, analyseData, colKeyList, colKeyMap,colSettingMap);
                    if (!"notPermCell".equals(balanceData)) {
                        setValue(analyseData, ConvertUtils.toDecimal( balanceData), colIndex);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads budget, occupy, execute, initial actual and budget occupy from this column member's
     * slots and subtracts the rest from the first; a missing slot reads as null.
     */
    private Object getBalanceData(Map<String, String> colMemberMap, String preFormulaCol, Object[] analyseData, List<String> colKeyList, Map<String, Integer> colKeyMap, Map<String, SchemeColSetting> colSettingMap) {
        return subtractValue(getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.BUDGET.getNumber())), colKeyList, colKeyMap),
                getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.OCCUPY.getNumber())), colKeyList, colKeyMap),
                getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.EXECUTE.getNumber())), colKeyList, colKeyMap),
                getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber())), colKeyList, colKeyMap),
                getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.BUD_OCCUPY.getNumber())), colKeyList, colKeyMap));
    }

    /**
     * The first value is the starting amount and each later one is subtracted; nulls count as
     * zero, and any "notPermCell" returns the marker right away.
     */
    private Object subtractValue(Object ...values) {
        BigDecimal retValue = null;
        for (Object value : values) {
            if ("notPermCell".equals(value)) {
                return "notPermCell";
            }
            BigDecimal decimal = ConvertUtils.toDecimal( value);
            if (decimal == null) {
                decimal = BigDecimal.ZERO;
            }

            if (retValue == null) {
                retValue = decimal;
            } else {
                retValue = retValue.subtract(decimal);
            }
        }
        return retValue;
    }

    /**
     * Adds occupy, execute and initial actual from the same column member's slots.
     */
    private Object getActualData(Map<String, String> colMemberMap, String preFormulaCol, Object[] analyseData,
                                 List<String> colKeyList, Map<String, Integer> colKeyMap, Map<String, SchemeColSetting> colSettingMap) {
        return addAllValues(getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.OCCUPY.getNumber())), colKeyList, colKeyMap),
                getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.EXECUTE.getNumber())), colKeyList, colKeyMap),
                getAnalyseValue(analyseData, getPreColKey(colMemberMap, preFormulaCol, colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber())), colKeyList, colKeyMap));
    }

    /*
     * 列类型相加计算
     */
    private Object addAllValues(Object ...values) {
        // Missing values are skipped; the result stays null only if none of the inputs gives a
        // number, and any "notPermCell" returns the marker.
        BigDecimal retValue = null;
        for (Object value : values) {
            if ("notPermCell".equals(value)) {
                return "notPermCell";
            }
            BigDecimal decimal = ConvertUtils.toDecimal( value);
            if (decimal != null) {
                if (retValue == null) {
                    retValue = BigDecimal.ZERO;
                }
                retValue = retValue.add(decimal);
            }
        }
        return retValue;
    }

    /*
     * 根据colKey获取analyseData中的值
     */
    private Object getAnalyseValue(Object[] analyseData, String preColKey,List<String> colKeyList, Map<String, Integer> colKeyMap) {
        // An unknown key or an index outside the row reads as null.
        Integer colIndex = colKeyMap.get(preColKey);
        return colIndex != null && colIndex >= 0 && colIndex < analyseData.length ? analyseData[colIndex] : null;
    }

    /*
     * 通过列key获取其预置列类型引用列的colKey
     */
    private String getPreColKey(Map<String, String> colMemberMap, String key,SchemeColSetting colSetting) {
        // Builds the key of a preset column that shares key's column member: "entryentity_" +
        // member + "_" + setting number. The summary column, which has no member entry, uses
        // "amountrange", and a null setting leaves the number empty.
        String colMember = colMemberMap.get(key);
        if (colMember == null) {
            colMember = "amountrange";
        }
        return "entryentity_" +colMember+ "_"+ (colSetting == null ? "" : colSetting.getNumber());
    }

    /*
     * 处理公式列
     */
    public void dealFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseData,
                                Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows,
                                Map<String, String> memberMap, Map<MembersKey, IKDCell> dataMap) {
        // Groups the formula column keys by formula id, computes each key's value for this row,
        // and writes it through the index-based setValue, so only numbers and percent strings land
        // in the row.
        List<String> formulaCols = queryParameter.getAnalyseColTypeGroup().getFormulaCols();
        if (formulaCols == null) {
            return;
        }

        // 构造公式ID与其引用列的映射
        Map<Long,Set<String>> formulaMap = new HashMap<>(16);
        for (String formulaCol : formulaCols) {
            Long colId = queryParameter.getAnalyseColTypeGroup().getFormulaMap().get(formulaCol);
            Set<String> controlKeys = formulaMap.computeIfAbsent(colId, k -> new HashSet<>(16));
            controlKeys.add(formulaCol);
        }
        // 计算公式列值
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();

        // Each formula id is evaluated once per column key, because each key has its own column
        // member and period.
        for (Map.Entry<Long, Set<String>> formulaEntry : formulaMap.entrySet()) {
            for (String controlKey : formulaEntry.getValue()) {
                Object formulaValue = getFormulaValue(queryParameter, analyseData, colSettingMap, formulaEntry.getKey(),
                        controlKey,dataRows,memberMap,dataMap);
                setValue(analyseData, formulaValue, colKeyMap.get(controlKey));
            }
        }
    }

    /*
     * 获取公式值
     */
    private Object getFormulaValue(AnalyseQueryParameter queryParameter, Object[] analyseData,
                                   Map<Long, SchemeColSetting> colSettingMap, Long colId, String controlKey,
                                   List<IDataRow> dataRows,Map<String, String> memberMap,Map<MembersKey, IKDCell> dataMap) {

        // Maps data-row identifiers ("A" + id) to rows so analysis expressions can resolve their
        // parameters.
        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));
        SchemeColSetting schemeColSetting = colSettingMap.get(colId);
        String formula = schemeColSetting.getFormula();
        // The stored formula JSON holds "expr", the expression, and "fm", the display format.
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula,Map.class);
        String expr = formulaMap.get("expr");
        DataRow dataRow = new DataRow();
        dataRow.setExpression(expr);
        // The formula's member map gets its own column member, or null for the summary key.
        Map<String, String> dimMembers = addColDimMember(queryParameter, controlKey, memberMap, queryParameter.getColDimKey());

        IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(),
                dataRowMap, dimMembers);

        // A formula whose input column is denied returns null, so the cell stays empty rather than
        // showing a result computed without that input.
        if (relDataColNotHasPerm(queryParameter, dimMembers, colSettingMap, colId)) {
            return null;
        }

        Object value = null;
        // Plain formulas are run by the Excel engine, with variables taken from this row's cells
        // of the same column member.
        if (analyseExpr instanceof EmptyExpr) {
            Expr expression = FormulaEngine.parseFormula(expr);

            Map<String, Object> variableMap = getAllVariables(analyseData, controlKey,queryParameter,colSettingMap);
            // Arithmetic and formula errors are logged and leave the value null; any other error
            // is rethrown as KDBizException with the original message.
            try {
                value = FormulaEngine.execExcelFormula(expression, variableMap);
            }catch(Throwable ex){
                log.error("analyse-calc-error:",ex);
                log.error("analyse-calc-exp: " + expr);
                if (!(ex instanceof ArithmeticException) && !(ex instanceof FormulaException)) {
                    throw new KDBizException(ex.getMessage());
                }
            }

        } else {
            // Maps each dimension to its position so lead keys can swap out the period slot.
            String[] dimensionList = queryParameter.getDimensionList();
            Map<String,Integer> dimIndexMap = new HashMap<>(16);
            for (int i = 0; i < dimensionList.length; i++) {
                dimIndexMap.put(dimensionList[i],i);
            }
            List<String> params = analyseExpr.getParams();
            if (params == null || params.size() == 0) {
                return null;
            }
            // The first parameter names the input column, e.g. "A42" gives setting 42, whose
            // preset members replace those in the member map.
            Long refColId = Long.parseLong(params.get(0).substring(1));
            SchemeColSetting colSetting = colSettingMap.get(refColId);
            if (colSetting == null) {
                return null;
            }
            replaceDimRangeByPreColType(queryParameter, dimMembers, colSetting);

            // For totals the rate is (current sum − lead sum) / lead sum over all summed periods,
            // to 15 decimals, rounded half-up.
            // Example: 120 and 100 give 0.2.
            if (controlKey.contains("amountrange")) {
                // sum collects current-period cells and divider collects lead-period cells across
                // the summary periods; missing cells count as zero.
                BigDecimal sum = BigDecimal.ZERO;
                BigDecimal divider = BigDecimal.ZERO;
                Map<String, String> dimMember_new = new HashMap<>(dimMembers);
                Set<String> amountPeriods = queryParameter.getAmountPeriods();
                // The period slot of the member map is replaced with each summary period in turn.
                for (String amountPeriod : amountPeriods) {
                    dimMember_new.put(SysDimensionEnum.BudgetPeriod.getNumber(),amountPeriod);

                    IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(),
                            dataRowMap, dimMember_new);
                    analyseExpr_new.getMetas();

                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMember_new, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    sum = sum.add(cell == null ? BigDecimal.ZERO : ConvertUtils.toDecimal( cell.getValue().getValue()));

                    // The lead key is the same cell with its period replaced by the lead; a period
                    // without a lead gives a null key, HashMap.get(null) returns null, and that
                    // lead counts as zero.
                    MembersKey leadKey = leadPeriod(membersKey, dimIndexMap, getLeadByAnalyseExpr(analyseExpr_new));
                    cell = dataMap.get(leadKey);
                    divider = divider.add(cell == null ? BigDecimal.ZERO : ConvertUtils.toDecimal( cell.getValue().getValue()));
                }

                // A zero lead total leaves the value null, so the cell stays empty rather than
                // dividing by zero.
                if (sum != null && divider != null && divider.compareTo(BigDecimal.ZERO) != 0) {
                    value = sum.subtract(divider).divide(divider, 15, BigDecimal.ROUND_HALF_UP);
                }
            } else {
                analyseExpr.getMetas();

                // Single-period case: the expression computes its result from dataMap for this
                // cell's key.
                value = analyseExpr.calc(BgApplyBillUtils.getInstance().getMembersKey(dimMembers, dimensionList), dataMap, dimIndexMap);
            }
        }
        // Numeric results are formatted by fm: a format ending in "%" multiplies by 100 and
        // appends "%", and the scale comes from getScaleByFm.
        String fm = formulaMap.get("fm");
        if (value instanceof BigDecimal) {
            boolean isRate = false;
            // Example: 0.2 with a percent format becomes 20, then "20.00%" if the format's scale
            // is 2.
            if (fm.endsWith("%")) {
                value = ((BigDecimal) value).multiply(BigDecimal.TEN.pow(2));
                isRate = true;
            }

            int scale = ExecuteAnalyseUtil.getInstance().getScaleByFm(fm);
            value = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
            if (isRate) {
                // A zero percentage is returned as null, so the cell is left empty instead of
                // showing "0%".
                if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                    value = null;
                } else {
                    value = value + "%";
                }
            }
        }
        return value;
    }

    /**
     * True when any input column of the formula is denied page-wide ("#") or under the cell's
     * column member, where the summary column uses "amountRange". Every early exit returns false:
     * checks off, no formula map, no inputs for this formula, or no denials recorded.
     */
    private boolean relDataColNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, String> dimMembers,
                                         Map<Long, SchemeColSetting> colSettingMap, Long colId) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        Map<Long, List<Long>> formulaRelDataMap = queryParameter.getFormulaRelDataMap();
        if (formulaRelDataMap == null || formulaRelDataMap.size() == 0) {
            return false;
        }
        List<Long> refDataColIds = formulaRelDataMap.get(colId);
        if (refDataColIds == null || refDataColIds.size() == 0) {
            return false;
        }

        Map<String, List<SchemeColSetting>> notHasPermColMap = queryParameter.getNotHasPermColSettings();
        if (notHasPermColMap == null) {
            return false;
        }

        // The column member is read once and, when null, replaced by "amountRange" before it is
        // used as a permission key.
        String colMember = dimMembers.get(queryParameter.getColDimKey());
        for (Long refDataColId : refDataColIds) {
            SchemeColSetting schemeColSetting = colSettingMap.get(refDataColId);
            if (schemeColSetting == null) {
                continue;
            }
            List<SchemeColSetting> notHasPermColSettings = notHasPermColMap.get("#");
            if (notHasPermColSettings != null) {
                List<String> notHasPermColNumbers = notHasPermColSettings.stream().map(SchemeColSetting::getNumber).collect(Collectors.toList());
                if (notHasPermColNumbers.contains(schemeColSetting.getNumber())) {
                    return true;
                }
            }

            if (colMember == null) {
                colMember = "amountRange";
            }
            notHasPermColSettings = notHasPermColMap.get(colMember);
            if (notHasPermColSettings != null) {
                List<String> notHasPermColNumbers = notHasPermColSettings.stream().map(SchemeColSetting::getNumber).collect(Collectors.toList());
                if (notHasPermColNumbers.contains(schemeColSetting.getNumber())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only year-on-year and month-on-month expressions supply a period-to-lead map; any other
     * expression gives an empty map, so no lead key is built.
     */
    private Map<String,String> getLeadByAnalyseExpr(IAnalyseExpr analyseExpr) {
        Map<String,String> leads = new HashMap<>(16);
        if (analyseExpr instanceof YearOnYear) {
            leads = ((YearOnYear) analyseExpr).getLeads();
        } else if (analyseExpr instanceof MonthOnMonth) {
            leads = ((MonthOnMonth) analyseExpr).getLeads();
        }
        return leads;
    }

    /**
     * Builds the lead-period key of a cell. The period sits one slot after its dimensionList
     * position in the key's array, so that slot is replaced in a copy. It returns null when the
     * period dimension is absent, the key is too short, or the period has no lead.
     */
    private MembersKey leadPeriod(MembersKey currKey,Map<String,Integer> dimIndexMap,Map<String,String> leads) {
        if (currKey == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (index == null) {
            log.warn("YearOnYear calc error. periodIndex is null.");
            return null;
        }
        // The key array holds the period one slot after its position in dimensionList.
        int periodIndex = index + 1;
        Object[] metas = currKey.getKeys();
        if (metas != null && metas.length > periodIndex) {
            Object[] clone = new Object[metas.length];
            System.arraycopy(metas, 0, clone, 0, metas.length);

            String leadPeriod = leads.get(metas[periodIndex]);
            if (leadPeriod != null) {
                clone[periodIndex] = leadPeriod;
                return new MembersKey(clone);
            }
        }
        return null;
    }

    /**
     * Collects formula variables "A" + setting id from this row. For every setting, the formula's
     * number inside controlKey is swapped for the setting's number to find the same column
     * member's slot: "entryentity_p1_formula7" with number n gives "entryentity_p1_" + n. Settings
     * without a slot, null cells and "notPermCell" cells are left out of the map.
     */
    private Map<String, Object> getAllVariables(Object[] analyseData, String controlKey, AnalyseQueryParameter queryParameter,
                                                Map<Long, SchemeColSetting> colSettingMap) {
        Map<String,Object> variableMap = new HashMap<>(16);
        Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        for (Map.Entry<Long, SchemeColSetting> entry : colSettingMap.entrySet()) {
            Long pkId = entry.getKey();
            SchemeColSetting schemeColSetting = entry.getValue();
            String number = schemeColSetting.getNumber();
            String replaceKey = controlKey.replace(colKeys.get(controlKey), number);
            Integer index = colKeyMap.get(replaceKey);
            if (index == null) {
                continue;
            }
            Object value = analyseData[index];
            if (value == null || "notPermCell".equals(value.toString())) {
                continue;
            }
            variableMap.put("A"+pkId,value);
        }
        return variableMap;
    }

    /*
     * 加载报表上实现了IExecAnalyseColumnService的插件，调用fillDatas填充用户自定义列
     */
    public void dealOtherCols(AnalyseQueryParameter queryParameter,Object[] analyseData, Map<String, IBudgetBalance> balanceMap) {
        // Finds the first enabled plugin on the report form, other than the report plugin itself,
        // that implements IExecAnalyseColumnService. It creates that plugin through its
        // no-argument constructor and calls fillDatas. analyseData is the current row when called
        // from fillOtherData and null when called from getAnalyseData. Any failure is logged and
        // the report carries on without custom columns.
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig("eb_execanalysereport");
            List<Plugin> plugins = formConfig.getPlugins();
            IExecAnalyseColumnService service = null;
            for (Plugin p : plugins) {
                // The report form's own plugin is skipped by its class name.
                if (!p.isEnabled() || "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin".equals(p.getClassName())) {
                    continue;
                }

                try {
                    // Classes that cannot be loaded or created are skipped, and the search moves
                    // on to the next plugin.
                    Class<?> clazz = Class.forName(p.getClassName());
                    if (!IExecAnalyseColumnService.class.isAssignableFrom(clazz)) {
                        continue;
                    }
                    service = (IExecAnalyseColumnService) clazz.newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
                    continue;
                }
                // The search stops at the first usable service, so at most one plugin fills custom
                // columns.
                break;
            }

            if (service != null) {
                service.fillDatas(queryParameter,analyseData,balanceMap);
            }
        } catch (Exception e) {
            log.error(ResManager.loadKDString("加载用户自定义列信息失败。", "AnalyseBudgetQueryService_2", "epm-eb-business"), e);
        }
    }

    /**
     * Overrides members in a string member map for preset column types that read fixed members:
     * occupy, execute and initial actual set change type, audit trail, data type and version.
     * Budget occupy and the total-adjust types set only the audit trail. A "numcol" column applies
     * every dimension-member pair of its data map. Other types leave the map unchanged.
     */
    private void replaceDimRangeByPreColType(AnalyseQueryParameter queryParameter,
                                             Map<String, String> memberMap,
                                             SchemeColSetting colSetting) {
        String number = colSetting.getNumber();
        if (AnalysePreColType.OCCUPY.getNumber().equals(number)) {
            memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
        } else if (AnalysePreColType.EXECUTE.getNumber().equals(number)) {
            memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
        } else if (AnalysePreColType.INIT_ACTUAL.getNumber().equals(number)) {
            memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
        } else if (AnalysePreColType.BUD_OCCUPY.getNumber().equals(number)) {
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
        } else if (AnalysePreColType.TOTAL_ADJUST.getNumber().equals(number)
                || AnalysePreColType.TOTAL_ADJUST_ADJUST.getNumber().equals(number)) {
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjustAuditTrail());
        } else if (AnalysePreColType.TOTAL_ADJUST_ADJPST.getNumber().equals(number)) {
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjpstAuditTrail());
        } else if (number.startsWith("numcol")) {
            // A number column's own dimension members win over the row and page members.
            Map<String, String> dimMemMap = colSetting.getDataMap();
            for (Map.Entry<String, String> entry : dimMemMap.entrySet()) {
                memberMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Same overrides for permission checks on member ids. The control occupy and control execute
     * types are grouped with occupy and execute here. Members that are not found in the dataset
     * view are skipped by addMember.
     */
    public void replaceDimRangeByPreColType(AnalyseQueryParameter queryParameter,
                                             Map<String, MemberItem> memberMap,
                                             SchemeColSetting colSetting,
                                            IModelCacheHelper modelCacheHelper) {
        // View ids are per dimension and dataset; they are needed to resolve member numbers to
        // ids.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());

        String number = colSetting.getNumber();
        if (AnalysePreColType.OCCUPY.getNumber().equals(number) || AnalysePreColType.CONTROL_OCCUPY.getNumber().equals(number)) {
            addMember(SysDimensionEnum.ChangeType.getNumber(), "Occupation",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.DataType.getNumber(), "Actual",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL",memberMap,modelCacheHelper,viewMap);
        } else if (AnalysePreColType.EXECUTE.getNumber().equals(number) || AnalysePreColType.CONTROL_EXECUTE.getNumber().equals(number)) {
            addMember(SysDimensionEnum.ChangeType.getNumber(), "Execute",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.DataType.getNumber(), "Actual",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL",memberMap,modelCacheHelper,viewMap);
        } else if (AnalysePreColType.INIT_ACTUAL.getNumber().equals(number)) {
            addMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.DataType.getNumber(), "Actual",memberMap,modelCacheHelper,viewMap);
            addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL",memberMap,modelCacheHelper,viewMap);
        } else if (AnalysePreColType.BUD_OCCUPY.getNumber().equals(number)) {
            addMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation",memberMap,modelCacheHelper,viewMap);
        } else if (AnalysePreColType.TOTAL_ADJUST.getNumber().equals(number)
                || AnalysePreColType.TOTAL_ADJUST_ADJUST.getNumber().equals(number)) {
            addMember(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjustAuditTrail(),memberMap,modelCacheHelper,viewMap);
        } else if (AnalysePreColType.TOTAL_ADJUST_ADJPST.getNumber().equals(number)) {
            addMember(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjpstAuditTrail(),memberMap,modelCacheHelper,viewMap);
        } else if (number.startsWith("numcol")) {
            Map<String, String> dimMemMap = colSetting.getDataMap();
            for (Map.Entry<String, String> entry : dimMemMap.entrySet()) {
                addMember(entry.getKey(), entry.getValue(),memberMap,modelCacheHelper,viewMap);
            }
        }
    }

    /**
     * Adds a member item only when the member exists in that dimension's view; otherwise the map
     * keeps whatever it had for that dimension.
     */
    private void addMember(String dimKey,String member,Map<String, MemberItem> memberMap,
                           IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap) {
        Member mem = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), member);
        if (mem != null) {
            memberMap.put(dimKey,new MemberItem(true, mem.getId()));
        }
    }

    /*
     * 为每一列添加列维度成员
     */
    private Map<String, String> addColDimMember(AnalyseQueryParameter queryParameter,String controlKey, Map<String, String> dimMembers, String colDimKey) {

        // Returns a copy of dimMembers with the column dimension set to the column member of
        // controlKey, mapped through colKeys to a member number. For a summary key there is no
        // column member, so the column dimension is set to null.
        Map<String,String> memberMap = new HashMap<>(dimMembers);
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        String colMember = analyseColTypeGroup.getColMemberMap().get(controlKey);
        memberMap.put(colDimKey,queryParameter.getColKeys().get(colMember));
        return memberMap;
    }

    /*
     * 判断某列是否是维度列
     */
    public boolean isDimensionCol(String dimKey,IModelCacheHelper modelCacheHelper) {
        // A column counts as a dimension column when its value names a model dimension; a null
        // value is not one.
        if (dimKey == null) {
            return false;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimKey);
        return dimension != null;
    }

    /*
     * 记录页面维度的首个成员
     */
    public void addPageDims(Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        // The first member in each page dimension's set (set iteration order) becomes that page's
        // member for rows and balances; an empty set records nothing.
        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        for (String pageDimKey : pageDimKeys) {
            Set<String> members = queryInfo.get(pageDimKey);
            if (members.size() != 0) {
                dimMembers.put(pageDimKey, members.iterator().next());
            }
        }
    }

    /*
     * 递归组合行维度成员并逐行填充数据，达到最大查询数时终止
     */
    private void addDimMember(AnalyseQueryParameter queryParameter, Object[] curData,
                              Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList,
                              Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows,
                              int dimSize) {
        // Recurses over the row dimensions in order. Depth dimSize takes each member of its
        // dimension, writes it into the row array and goes deeper until the last dimension, where
        // one row is filled. A resumed page skips members until the start row is reached. Members
        // without data in the current or later split chunks are skipped unless custom columns
        // exist, and the recursion stops as soon as isQueryFinish says the page is full.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() -1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();

        String controlKey = rowDimControlKeys.get(dimSize);
        // The row control key must have a slot in colKeyMap; its index holds this dimension's
        // member in the row array.
        int dimIndex = colKeyMap.get(controlKey);
        StringBuilder memberKey = new StringBuilder();

        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        boolean isMatch = false;
        // One array per recursion depth, reused for every member at that depth; fillOtherData
        // buffers a copy, so reuse does not overwrite buffered rows.
        Object[] tmp = new Object[colKeyMap.size()];
        for (String memberNumber : memberList) {
            if (nextPageStartRowMembers != null) {
                // While the outer members still equal the start row and no member has matched yet,
                // members before the start member are skipped; after the first match, every later
                // member is visited.
                if (!isMatch && isPreMemberSame(curData, nextPageStartRowMembers,rowDimControlKeys,colKeyMap, dimSize)) {
                    if (!nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                        continue;
                    }
                }
            }
            isMatch = true;
            if (curData != null) {
                // Copies the outer members, or clears the array at the top level, before this
                // depth writes its own member.
                System.arraycopy(curData, 0, tmp,0,curData.length);
            } else {
                Arrays.fill(tmp, null);
            }
            tmp[dimIndex] = memberNumber;
            // 当前及后续拆分范围均无数据且没有自定义列时跳过该成员
            if (!existOlapData(tmp, queryParameter, rowDimControlKeys, colKeyMap, dataKeyList, memberKey,true, dimSize)
                    && isNotNextSplitExistData(queryParameter, null, dataMap, dataKeyList, tmp, memberKey, dimSize)
                    && queryParameter.getAnalyseColTypeGroup().getDefCols().isEmpty()) {
                continue;
            }
            if (dimSize < size) {
                addDimMember(queryParameter, tmp,dataMap, dataKeyList,colSettingMap,dataRows,dimSize+1);
                // The finish test after a subtree returns lets a page fill stop every level of the
                // recursion at once.
                if (isQueryFinish(queryParameter, queryParameter.getAnalyseData().size())) {
                    return;
                }
            } else if (dimSize == size) {
                // 最后一个行维度，处理该行数据
                Boolean isRowPerm = checkRowPerm(queryParameter, tmp);
                // The range count counts rows visited, shown or not, so it advances before the row
                // is filled.
                queryParameter.increaseRangeCount();
                fillOtherData(queryParameter, tmp,dataMap,colSettingMap,dataRows,true,isRowPerm);
                // 如果添加该行后已达到预期行数，则停止所有循环
                if (isQueryFinish(queryParameter, queryParameter.getAnalyseData().size())) {
                    return;
                }
            }
        }
    }

    /**
     * Returns null when row-level checks are off, which tells dealDataCols to check each cell
     * instead; otherwise true when the row's full member combination, built from default, page and
     * row members, is readable.
     */
    public Boolean checkRowPerm(AnalyseQueryParameter queryParameter, Object[] tmp) {
        Boolean isRowPerm = null;
        if (queryParameter.isCheckRowPerm()) {
            // 校验根据行维度数据取数的维度是否有权限
            Map<String, String> _dimMember = new HashMap<>(queryParameter.getDimMembers());
            queryParameter.getRowDimControlKeys().forEach(e -> {
                _dimMember.put(queryParameter.getColKeys().get(e), getDimMemberFromObjectArray(tmp, e, queryParameter.getColKeyMap()));
            });
            isRowPerm = !checkCellDimNotHasPerm(queryParameter, _dimMember, getDimPermChecker(queryParameter));
        }
        return isRowPerm;
    }

    /**
     * Returns true when no later split chunk holds data for this member prefix. The range count is
     * first advanced past this member's whole subtree, then chunks are queried one after another.
     * When one holds the prefix, the saved count is restored and false is returned. When none
     * does, the advanced count stays, so the skipped subtree is counted as handled. Without paging
     * it returns true at once.
     */
    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                                            Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList,
                                            Object[] analyseData,StringBuilder memberKey,int dimSize) {
        int maxQueryData = queryParameter.getMaxQueryData();
        if (maxQueryData != 0 && queryParameter.isNeedSplit()) {
            int curRangeCount = queryParameter.getCurRangeCount();
            // Example: at depth 0 with later dimensions of 3 and 4 members, the count grows by
            // 1*3*4 = 12.
            updateRangeCount(1, queryParameter,dimSize);
            // reQueryOlap returns false once the current range is unfinished or no range is left,
            // which ends the loop.
            while (reQueryOlap(queryParameter,exportParameter, dataMap, dataKeyList)) {
                // 如果存在下一次查询需要的数据，恢复curRangeCount
                if (existOlapData(analyseData, queryParameter, queryParameter.getRowDimControlKeys(),
                        queryParameter.getColKeyMap(), dataKeyList, memberKey,false, dimSize)) {
                    queryParameter.setCurRangeCount(curRangeCount);
                    return false;
                }
            }
            return true;
        }

        return true;
    }

    /**
     * Adds increaseSize multiplied by the member counts of every row dimension after dimSize; at
     * the last dimension the increase is used as is. Example: dimSize 0 with later dimensions of 2
     * and 5 members adds 10 per unit.
     */
    private void updateRangeCount(int increaseSize, AnalyseQueryParameter queryParameter, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        if (dimSize != size) {
            Map<String, List<String>> queryParam = queryParameter.getQueryParam();

            for (int i = dimSize + 1; i <= size; i++) {
                increaseSize *= queryParam.get(rowDimKeys.get(i)).size();
            }
        }
        queryParameter.setCurRangeCount(queryParameter.getCurRangeCount() + increaseSize);
    }

    /*
     * 判断行维度成员组合在已查询的数据中是否存在
     */
    public boolean existOlapData(Object[] analyseData, AnalyseQueryParameter queryParameter,
                                 List<String> rowDimControlKeys, Map<String, Integer> colKeyMap, List<Set<String>> dataKeyList,
                                 StringBuilder memberKey, boolean buildKey, int dimSize) {
        // When buildKey is set, memberKey is rebuilt as the row members up to dimSize joined by
        // "!", e.g. "m1!m2" at depth 1. With buildKey false, the key already in memberKey is
        // reused.
        if (buildKey) {
            memberKey.setLength(0);
            for (int i = 0; i <= dimSize; i++) {
                String rowDimControlKey = rowDimControlKeys.get(i);
                if (memberKey.length() != 0) {
                    memberKey.append("!");
                }
                memberKey.append(getDimMemberFromObjectArray(analyseData, rowDimControlKey, colKeyMap));
            }
        }

        String memberKeyString = memberKey.toString();
        // No key set for this depth means nothing has been queried at this depth, so there is no
        // data.
        if (dataKeyList.size() <= dimSize) {
            return false;
        }

        // Each depth's set holds the prefix keys present in the queried data.
        Set<String> dataKeys = dataKeyList.get(dimSize);
        if (dataKeys.contains(memberKeyString)) {
            // 如果存在，返回true
            return true;
        }

        // Once the account dimension is part of the prefix, an account listed in getExceptAccounts
        // is treated as having data even without cells.
        int index = queryParameter.getRowDimKeys().indexOf(SysDimensionEnum.Account.getNumber());
        if (index != -1 && dimSize >= index) {
            String account = getDimMemberFromObjectArray(analyseData,rowDimControlKeys.get(index),colKeyMap);
            // 如果是例外科目
            if (queryParameter.getExceptAccounts().contains(account)) {
                return true;
            }
        }

        return false;
    }

    /*
     * 判断curRange与nextPageStartRowMembers的前dimSize个成员是否相同
     */
    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        // True when the first dimSize members of both arrays are equal; depth 0 has no prefix and
        // is always equal.
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!curRange[i].equals(nextPageStartRowMembers[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean isPreMemberSame(Object[] analyseData, String[] nextPageStartRowMembers,List<String> controlKeys,
                                   Map<String, Integer> colKeyMap, int dimSize) {
        // Same prefix test, reading the current row's members from their slots in the row array.
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!nextPageStartRowMembers[i].equals(getDimMemberFromObjectArray(analyseData,controlKeys.get(i),colKeyMap))) {
                return false;
            }
        }
        return true;
    }

    /*
     * 获得行维度的取值key列表
     */
    public List<String> getRowDimControlKeys(List<String> rowDimKeys, Map<String, String> colKeys) {
        // Each row dimension's column key comes from ExecuteAnalyseUtil.getControlKey; the list
        // keeps the row-dimension order that addDimMember relies on.
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        return rowDimKeys.stream().map(e -> instance.getControlKey(e, colKeys)).collect(Collectors.toList());
    }

    /*
     * 获得行维度的取值key与维度的映射
     */
    public Map<String, String> getRowDimControlKeyMap(List<String> rowDimKeys, Map<String, String> colKeys) {
        // Maps each row control key back to its dimension; if two dimensions give the same key,
        // the first one is kept.
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        return rowDimKeys.stream().collect(Collectors.toMap(e -> instance.getControlKey(e, colKeys), e -> e, (n1, n2) -> n1));
    }

    /**
     * With empty rows shown, the page ends when the visited count reaches maxQueryData *
     * pageIndex, e.g. 50 * 3 = 150 on page 3. Otherwise it ends when the collected rows equal
     * maxQueryData; a limit of zero never ends early.
     */
    private boolean isQueryFinish(AnalyseQueryParameter queryParameter, int analyseDataSize) {
        int maxQueryData = queryParameter.getMaxQueryData();
        if (queryParameter.isShowEmpty()) {
            if (queryParameter.getCurRangeCount() == maxQueryData * queryParameter.getPageIndex()) {
                return true;
            }
        }
        return maxQueryData != 0 && analyseDataSize == maxQueryData;
    }

    /**
     * Queries the next batch of OLAP data into dataMap and dataKeyList. In split mode it moves to
     * the next split range once the current one is used up, querying that range's row members plus
     * all members of the other dimensions. Otherwise it queries everything once. Export adds its
     * main-dimension members. Returns false when nothing new was queried, and true otherwise, even
     * when an empty dimension skipped the actual query.
     */
    public boolean reQueryOlap(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                                Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList) {
        Map<String, Set<String>> queryParam = new HashMap<>(16);
        int curQueryDataCount = queryParameter.getCurQueryDataCount();
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            int curRangeCount = queryParameter.getCurRangeCount();
            List<SplitDimRange> splitDimRanges = queryParameter.getSplitDimRanges();
            // 当前拆分范围尚未处理完时不重新查询
            if (curQueryDataCount >= 0 && curRangeCount < getRangeSize(queryParameter, splitDimRanges.get(curQueryDataCount), 0)) {
                return false;
            }

            curQueryDataCount++;
            // Past the last range there is nothing more to fetch.
            if (curQueryDataCount >= splitDimRanges.size()) {
                return false;
            }

            SplitDimRange splitDimRange = splitDimRanges.get(curQueryDataCount);
            List<String> rowDimKeys = queryParameter.getRowDimKeys();
            // Dimensions that are not row dimensions keep their full member lists; row dimensions
            // take the members of the range at their row-dimension index.
            queryParameter.getOlapParam().forEach((key, value) -> {
                int index = rowDimKeys.indexOf(key);
                if (index == -1) {
                    queryParam.put(key, new HashSet<>(value));
                } else {
                    Set<String> rangeMembers = getSplitDimRange(value,splitDimRange.getMemberRange(index));
                    if (exportParameter != null) {
                        if (key.equals(exportParameter.getMainDimKey())) {
                            // 主导航维度，需要将sheet的第一行的成员加入到查询列表中
                            Map<String, List<String>> firstRowMemberMap = exportParameter.getFirstRowMemberMap();
                            Set<String> tmp = new HashSet<>(rangeMembers);
                            // For the export's main dimension, the members listed as first rows of
                            // each sheet are added to the range's members.
                            tmp.forEach(e -> rangeMembers.addAll(firstRowMemberMap.get(e)));
                        }
                    }
                    queryParam.put(key, rangeMembers);
                }
            });

            queryParameter.setCurQueryDataCount(curQueryDataCount);
        } else {
            // The non-split query runs only once, while the counter is still -1.
            if (curQueryDataCount != -1) {
                return false;
            }
            queryParameter.getOlapParam().forEach((key, value) -> {
                if (exportParameter != null) {
                    if (key.equals(exportParameter.getMainDimKey())) {
                        // 导出时主导航维度替换为待查询成员
                        List<String> toReplaceQueryMembers = exportParameter.getToReplaceQueryMembers();
                        // During export the main dimension is replaced by the members queued for
                        // this export pass.
                        queryParam.put(key, new HashSet<>(toReplaceQueryMembers));
                        return;
                    }
                }
                queryParam.put(key, new HashSet<>(value));
            });

            curQueryDataCount++;
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        }

        // The same completion as the split query (custom defaults, periods, page, number-column,
        // preset and lead members) is applied before querying.
        dealQueryParam(queryParam,queryParameter);
        // 所有维度都有成员时才查询数据
        if (isAllDimExistMember(queryParam)) {
            // New cells are merged into dataMap, so earlier chunks stay available for later
            // lookups.
            dataMap.putAll(BgApplyBillUtils.getInstance().queryOlapData_new(queryParameter.getModelCacheHelper(), queryParameter.getModelId(),
                    queryParameter.getDatasetId(), queryParam,dataKeyList,queryParameter.getRowDimKeys()));
        }
        log.info("AnalyseBudgetQueryService --- queryOlapData("+curQueryDataCount+"): "+dataMap.size());
        return true;
    }

    /**
     * Turns a member range into a member set. containAll takes every member. start <= end takes
     * start..end inclusive, with a negative start logged and moved to 0. start > end wraps around:
     * with 10 members, start 8 and end 1 give positions 0, 1, 8 and 9.
     */
    private Set<String> getSplitDimRange(List<String> members, SplitMemberRange memberRange) {
        Set<String> members_new = new HashSet<>(16);
        if (memberRange.isContainAll()) {
            members_new.addAll(members);
        } else {
            int start = memberRange.getStart();
            int end = memberRange.getEnd();
            if (start <= end) {
                if (start < 0) {
                    log.info("AnalyseBudgetQueryService_errorMemberRange: " + memberRange.getStart() + ";" + memberRange.getEnd() + ";" + memberRange.isContainAll());
                    start = 0;
                }
                for (int i = start; i <= end; i++) {
                    members_new.add(members.get(i));
                }
            } else {
                for (int i = 0; i < members.size(); i++) {
                    if (i <= end || i >= start) {
                        members_new.add(members.get(i));
                    }
                }
            }
        }
        return members_new;
    }

    /**
     * Returns the member text in the control key's slot, or null for an unknown key or a slot
     * outside the array.
     */
    private String getDimMemberFromObjectArray(Object[] array, String controlKey,Map<String, Integer> colKeyMap) {
        Integer index = colKeyMap.get(controlKey);
        if (index == null || index == -1 || index >= array.length) {
            return null;
        }
        return array[index].toString();
    }

    /*
     * 将数据转成map类型
     */
    public Map<String, Object[]> convertMap(List<Object[]> analyseData, AnalyseQueryParameter queryParameter) {
        // Indexes rows by their row members joined with "!", the same layout existOlapData builds;
        // rows with the same members keep the last one.
        if (analyseData.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Object[]> analyseDataMap = new HashMap<>(16);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        analyseData.forEach(e -> {
            List<String> collect = rowDimControlKeys.stream().map(k -> getDimMemberFromObjectArray(e, k, queryParameter.getColKeyMap())).collect(Collectors.toList());
            analyseDataMap.put(String.join("!", collect), e);
        });
        return analyseDataMap;
    }

    /*
     * 获得控制值关联的key
     */
    public static String getCtlKey(Map<String,String> memberMap,List<String> controlDimensions) {
        // Builds the balance lookup key as "dim_member!" for each control dimension in order; a
        // missing member is written as the dimension number itself. Example: Entity=E1 with no
        // Account member gives "Entity_E1!Account_Account!".
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = memberMap.get(controlDimension);
            if (member == null) {
                member = controlDimension;
            }
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    /*
     * 获得控制值关联的key
     */
    public String getCtlKey(IBudgetBalance balance,List<String> controlDimensions) {
        // Same key layout built from the balance's own members, so balances returned by the
        // control service match the keys built from row member maps.
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = balance.getMember(true,controlDimension).getNumber();
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    public void getControlDimensions(AnalyseQueryParameter queryParameter) {
        // Stores the control dimensions for the current dataset on the parameter; getAllBalances
        // and dealControlCols build their keys from them.
        queryParameter.setControlDimensions(getControlDimensions(queryParameter.getDimensionList(),
                queryParameter.getModelId(),queryParameter.getBizModelId()));
    }

    /**
     * 获取控制维度
     */
    public List<String> getControlDimensions(String[] dimensionList,Long modelId,Long bizModelId) {
        // Reads the control dimension ids configured for the model and business model and keeps
        // the dataset dimensions among them, in dimensionList order. When none match, every
        // dataset dimension is used.
        List<String> controlDimensions = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 获取ctrlDimensions
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", bizModelId));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid as dimId", builder.toArrays());
        Set<Long> ctrlDimensions = ctrlDims.stream().map(e -> e.getLong("dimId")).collect(Collectors.toSet());

        // The result follows the dataset's dimension order, which fixes the order of parts inside
        // each control key.
        for (String dimensionNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            // 获得当前数据集包含的控制维度(取原控制维度和当前数据集维度的交集)
            if (ctrlDimensions.contains(dimension.getId())) {
                controlDimensions.add(dimension.getNumber());
            }
        }

        // The fallback is a fixed-size list view of the array, so it cannot be extended.
        if (controlDimensions.size() == 0) {
            controlDimensions = Arrays.asList(dimensionList);
        }
        return controlDimensions;
    }

    /*
     * 获取控制维度
     */
    public List<String> getControlDimensions(Long modelId,Long bizModelId,Long datasetId) {
        // Resolves the dataset's dimension numbers from the model cache before picking control
        // dimensions.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        return getControlDimensions(dimensionNums,modelId,bizModelId);
    }

    /*
     * 获取控制维度
     */
    public List<String> getControlDimensions(Long modelId, Long datasetId) {
        // Resolves the business model from the dataset, for callers that have only model and
        // dataset.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        return getControlDimensions(modelId, modelCacheHelper.getBusModelByDataSet(datasetId), datasetId);
    }

    /*
     * splitDimRange是维度成员范围将原范围拆分，本方法获取从起始位置到index指定的维度剩余的数据量大小
     * 该方法主要用于计算递归能否终止
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index) {
        // Size of a split range from its first row dimension onward, without per-member counts.
        return getRangeSize(queryParameter,range, index,null,null);
    }

    /*
     * splitDimRange是维度成员范围将原范围拆分，本方法获取从起始位置到index指定的维度剩余的数据量大小
     * 该方法主要用于计算递归能否终止
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index, Map<String, Integer> memberSumMap, List<String> firstDimMemberList) {
        // Counts the rows a split range covers. At each index the range end is multiplied by the
        // member count of all later row dimensions, and the next index is added recursively. At
        // index 0 a containAll range uses the first dimension's full size. When memberSumMap and
        // firstDimMemberList are given, the first dimension instead sums per-member counts.
        // Example: one row dimension of 5 members with containAll gives 5*1 + 0 = 5.
        if (range == null) {
            return 0;
        }
        List<SplitMemberRange> memberRanges = range.getMemberRanges();
        if (index >= memberRanges.size()) {
            return 0;
        }

        SplitMemberRange splitMemberRange = memberRanges.get(index);
        int subtract = splitMemberRange.getEnd();
        if (index == 0) {
            if (splitMemberRange.isContainAll()) {
                subtract = queryParameter.getQueryParam().get(queryParameter.getRowDimKeys().get(0)).size();
            }
            if (memberSumMap != null && firstDimMemberList != null) {
                // With per-member counts, the first end members (or all members when containAll)
                // are summed; members without an entry count as zero.
                int sumCount = splitMemberRange.getEnd();
                if (splitMemberRange.isContainAll()) {
                    sumCount = firstDimMemberList.size();
                }
                subtract = 0;
                for (int i = 0; i < sumCount; i++) {
                    subtract += memberSumMap.getOrDefault(firstDimMemberList.get(i),0);
                }
            }
        }
        int loopSize = 0;
        // A zero multiplier contributes nothing at this index.
        if (subtract != 0) {
            loopSize =  subtract * getNextAllDimMemberSize(queryParameter,index + 1);
        }
        loopSize += getRangeSize(queryParameter, range,index + 1);
        return loopSize;
    }

    /*
     * 返回从index开始的行维度成员组合数(查询参数，非拆分范围)
     */
    public int getNextAllDimMemberSize(AnalyseQueryParameter queryParameter, int index) {
        // Product of the query member counts from index to the last row dimension, e.g. sizes 3
        // and 4 from index 0 give 12; past the end the product is 1.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        if (index >= rowDimKeys.size()) {
            return 1;
        }
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        return queryParam.get(rowDimKeys.get(index)).size() *
                getNextAllDimMemberSize(queryParameter,index+1);
    }

    /*
     * 判断该queryParam中是否存在一个维度没有成员的情况
     */
    public boolean isAllDimExistMember(Map<String, Set<String>> queryParam) {
        // False as soon as any dimension has an empty member set, since such a query cannot return
        // cells.
        for (Map.Entry<String, Set<String>> entry : queryParam.entrySet()) {
            if (entry.getValue().size() == 0) {
                return false;
            }
        }

        return true;
    }

    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        // False when a dimension that must have members has none (dimensions in
        // NOT_REMOVE_PAGE_DIMS are exempt), or when the user cannot read the default member of a
        // dataset dimension missing from the query. Defaults follow fillCustomMembers: the
        // dimension's own number as member, or the "none" member for internal company.
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            String dimKey = entry.getKey();
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(dimKey)) {
                continue;
            }
            if (entry.getValue().size() == 0) {
                return false;
            }
        }

        DimMemberPermChecker checker = DimMembPermHelper.getReadPermChecker(queryParameter.getModelId(),queryParameter.getDatasetId());

        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());

        // 校验未在查询参数中的维度的默认成员是否有权限
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (!queryParam.containsKey(dimension)) {
                String member = dimension;
                Dimension dim = modelCacheHelper.getDimension(dimension);
                if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
                    member = dim.getNoneNumber();
                }

                Map<String, MemberItem> memberMap = new HashMap<>(16);
                // A default member that is not found in the view is not checked.
                Member mem = dim.getMember(viewMap.get(dimension), member);
                if (mem != null) {
                    memberMap.put(dimension, new MemberItem(true, mem.getId()));

                    boolean hasPerm = checker.check(memberMap);
                    if (!hasPerm) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Collects the dimensions of every permission group that touches dimKeys. If that union
     * contains any dimension outside dimKeys, an empty set is returned, since the group cannot be
     * checked with these dimensions. Example: group {Entity, Account} with keys {Entity} gives
     * empty; with keys {Entity, Account} it gives both.
     */
    public Set<String> matchNeedCheckPermDims(List<PermDimGroup> permControlDimGroup, Collection<String> dimKeys) {
        Set<String> matchedDims = new HashSet<>(16);
        for (PermDimGroup permDimGroup : permControlDimGroup) {
            List<String> dimNums = permDimGroup.getDimNums();
            if (kd.bos.orm.util.CollectionUtils.containsAny(dimNums,dimKeys)) {
                matchedDims.addAll(dimNums);
            }
        }
        Set<String> tmp = new HashSet<>(matchedDims);
        tmp.removeAll(dimKeys);
        if (tmp.size() != 0) {
            matchedDims.clear();
        }
        return matchedDims;
    }

    /**
     * True when every shown non-formula column is denied under colMember, so that member can be
     * dropped. Actual counts as denied if any of occupy, execute or initial actual is denied, and
     * the rate and balance if any of budget, occupy, execute or initial actual is. When referenced
     * column types exist, those must all be denied as well.
     */
    public boolean isAllColNotHasPerm(String colMember, AnalyseQueryParameter queryParameter) {
        Map<String, List<SchemeColSetting>> notHasPermColSettingMap = queryParameter.getNotHasPermColSettings();
        // No recorded denials means something is visible.
        if (notHasPermColSettingMap == null || notHasPermColSettingMap.size() == 0) {
            return false;
        }

        List<SchemeColSetting> notHasPermColSettings = notHasPermColSettingMap.get(colMember);
        if (notHasPermColSettings == null || notHasPermColSettings.size() == 0) {
            return false;
        }

        List<String> notHasPermColNumbers = notHasPermColSettings.stream()
                .map(SchemeColSetting::getNumber).collect(Collectors.toList());
        List<SchemeColSetting> colSettings = queryParameter.getColSettings();
        // Hidden and formula columns do not keep a member alive.
        for (SchemeColSetting colSetting : colSettings) {
            if (!colSetting.getShow() || SchemeColType.FORMULA == colSetting.getColType()) {
                continue;
            }
            String settingNumber = colSetting.getNumber();
            switch (settingNumber) {
                case "actual" :
                    if (!notHasPermColNumbers.contains(AnalysePreColType.OCCUPY.getNumber())
                            && !notHasPermColNumbers.contains(AnalysePreColType.EXECUTE.getNumber())
                            && !notHasPermColNumbers.contains(AnalysePreColType.INIT_ACTUAL.getNumber())) {
                        return false;
                    }
                    break;
                case "budactrate" :
                case "balance" :
                    if (!notHasPermColNumbers.contains(AnalysePreColType.BUDGET.getNumber())
                            && !notHasPermColNumbers.contains(AnalysePreColType.OCCUPY.getNumber())
                            && !notHasPermColNumbers.contains(AnalysePreColType.EXECUTE.getNumber())
                            && !notHasPermColNumbers.contains(AnalysePreColType.INIT_ACTUAL.getNumber())) {
                        return false;
                    }
                    break;
                default :
                    // Any other column type is judged by its own number.
                    if (!notHasPermColNumbers.contains(settingNumber)) {
                        return false;
                    }
            }
        }

        // Columns referenced only by formulas must also be denied before the member counts as
        // fully denied.
        Set<SchemeColSetting> refColTypes = queryParameter.getRefColTypes();
        if (refColTypes != null) {
            return containsAllPreTypes(notHasPermColNumbers,refColTypes);
        }

        return true;
    }

    /**
     * True when every referenced type is denied. An actual type here counts as denied only when
     * occupy, execute and initial actual are all denied, which is stricter than in
     * isAllColNotHasPerm.
     */
    private boolean containsAllPreTypes(List<String> notHasPermColNumbers, Set<SchemeColSetting> colSettings) {
        for (SchemeColSetting colSetting : colSettings) {
            if (notHasPermColNumbers.contains(colSetting.getNumber())) {
                continue;
            }

            if (AnalysePreColType.ACTUAL.getNumber().equals(colSetting.getNumber())) {
                if (notHasPermColNumbers.contains(AnalysePreColType.OCCUPY.getNumber())
                        && notHasPermColNumbers.contains(AnalysePreColType.EXECUTE.getNumber())
                        && notHasPermColNumbers.contains(AnalysePreColType.INIT_ACTUAL.getNumber())) {
                    continue;
                }
            }

            return false;
        }
        return true;
    }

    /*
     * 过滤掉没有权限的页面维度
     */
    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        // Records page-wide ("#") column denials. First single members the user cannot read
        // (change type, audit trail, data type, version, number-column members) deny the columns
        // that read them. Then each checked column is tested with the page members, the
        // custom-dimension defaults and the column's fixed members. Returns false when checks are
        // off or no permission group matches the page and custom dimensions, and true otherwise.
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }

        List<SchemeColSetting> notHasPermColSettings = new ArrayList<>(16);
        dealSingleMemberPerm(queryParameter,notHasPermColSettings);

        // Single-member denials are stored before the group check so they hold even when no
        // permission group exists.
        notHasPermColSettings.forEach(e -> queryParameter.addNotHasPermColType("#", e));

        // 获得定向维度集
        List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(queryParameter.getModelId(), queryParameter.getBizModelId());
        // Without permission groups only the single-member denials apply.
        if (permControlDimGroup.size() == 0) {
            return true;
        }
        queryParameter.setPermDimGroups(permControlDimGroup);

        Map<String, List<String>> queryParam = queryParameter.getQueryParam();

        // A copy, so custom dimensions added below do not alter the parameter's page-dimension
        // list.
        List<String> pageDimKeys = new ArrayList<>(queryParameter.getPageDimKeys());

        // 把自定义维度添加进来
        addCustomDims(pageDimKeys, queryParameter, queryParam);

        AnalyseBudgetQueryService instance = getInstance();
        // 匹配定向维度集
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permControlDimGroup,pageDimKeys);
        // Stored even when empty; getDimPermChecker and filterColDimPerm compare against it to
        // skip a repeated check.
        queryParameter.setHasCheckedPermDims(matchedDims);
        if (matchedDims.size() == 0) {
            return false;
        }

        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16);
        // Each page dimension is checked with its first selected member.
        queryParameter.getPageDimKeys().forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            Member member = dimension.getMember(viewMap.get(e), queryParam.get(e).get(0));
            if (member != null) {
                pageDimMembers.put(e,new MemberItem(true,member.getId()));
            }
        });

        // 把自定义维度的权限放入进去校验
        pageDimKeys.forEach(e -> {
            // Custom dimensions are checked with their defaults: the dimension's own number, or
            // the "none" member for internal company.
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);

                String memberNumber = e;
                // 如果是内部单位维度，要把单位维度设为无内部单位
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();
                }

                Member member = dimension.getMember(viewMap.get(e), memberNumber);
                if (member != null) {
                    pageDimMembers.put(e,new MemberItem(true,member.getId()));
                }
            }
        });

        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(), queryParameter.getBizModelId(),
                new ArrayList<>(matchedDims), UserUtils.getUserId(), DimMembPermType.READ);

        List<String> notHasPermColNumbers = notHasPermColSettings.stream().map(e -> e.getNumber()).collect(Collectors.toList());
        for (SchemeColSetting colSetting : queryParameter.getColSettings()) {
            SchemeColType colType = colSetting.getColType();
            // Formula and custom columns are not checked here; formula permissions come from their
            // inputs through relDataColNotHasPerm.
            if (SchemeColType.FORMULA == colType || SchemeColType.DEFCol == colType) {
                continue;
            }

            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colSetting.getNumber());
            if (preColType != null) {
                // Preset types flagged as not needing a check are skipped, as are columns already
                // denied by a single member.
                if (!preColType.getCheckPerm()) {
                    continue;
                }
                if (notHasPermColNumbers.contains(colSetting.getNumber())) {
                    continue;
                }
            } else {
                if (notHasPermColNumbers.contains(colSetting.getNumber())) {
                    continue;
                }
            }

            // Each column is checked on a fresh copy so one column's fixed members do not affect
            // the next.
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            // 替换维度取值范围
            instance.replaceDimRangeByPreColType(queryParameter,tmp,colSetting, modelCacheHelper);
            boolean check = checker.check(tmp);
            if (check) {
                continue;
            }
            queryParameter.addNotHasPermColType("#", colSetting);
        }

        return true;
    }

    /**
     * Builds a map from dimension to member to the column types that read that member: change
     * types for occupy, execute and actual changes; EntityInput for the control types and, when
     * the adjust trail is EntityInput, total adjust; BudgetOccupation for budget occupy and
     * possibly total adjust; Actual and ACTUAL for the control types. Number-column members are
     * added as well, and checkSingleMemberPerm marks the types whose member the user cannot read.
     * queryAuditTrail must have run first, since the adjust trail is dereferenced.
     */
    private void dealSingleMemberPerm(AnalyseQueryParameter queryParameter,List<SchemeColSetting> notHasPermColTypes) {
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);

        Map<String, Map<String, List<SchemeColSetting>>> checkMemberRefTypes = new HashMap<>(16);

        Map<String, List<SchemeColSetting>> refTypes = new HashMap<>(16);
        refTypes.put("Occupation",getCtOccupations(colSettingMap));
        refTypes.put("Execute",getCtExecutes(colSettingMap));
        refTypes.put("ActualChanges",getCtActualChanges(colSettingMap));
        checkMemberRefTypes.put(SysDimensionEnum.ChangeType.getNumber(),refTypes);

        refTypes = new HashMap<>(16);
        String adjustAuditTrail = queryParameter.getAdjustAuditTrail();
        List<SchemeColSetting> types = new ArrayList<>(16);
        List<SchemeColSetting> controlColSettings = getControlCols(colSettingMap);
        types.addAll(controlColSettings);
        // Total adjust follows whichever audit trail queryAuditTrail chose for adjustments.
        if (adjustAuditTrail.equals("EntityInput")) {
            types.add(colSettingMap.get(AnalysePreColType.TOTAL_ADJUST.getNumber()));
        }
        refTypes.put("EntityInput", types);
        types = Lists.newArrayList(colSettingMap.get(AnalysePreColType.BUD_OCCUPY.getNumber()));

        if (adjustAuditTrail.equals("BudgetOccupation")) {
            types.add(colSettingMap.get(AnalysePreColType.TOTAL_ADJUST.getNumber()));
        }
        refTypes.put("BudgetOccupation", types);
        checkMemberRefTypes.put(SysDimensionEnum.AuditTrail.getNumber(),refTypes);

        refTypes = new HashMap<>(16);
        // The same control-type list is shared by the data-type and version entries.
        refTypes.put("Actual",controlColSettings);
        checkMemberRefTypes.put(SysDimensionEnum.DataType.getNumber(),refTypes);

        refTypes = new HashMap<>(16);
        refTypes.put("ACTUAL",controlColSettings);
        checkMemberRefTypes.put(SysDimensionEnum.Version.getNumber(),refTypes);

        dealNumColMemberPerm(checkMemberRefTypes,colSettingMap);

        checkSingleMemberPerm(queryParameter, checkMemberRefTypes,notHasPermColTypes);
    }

    private void checkSingleMemberPerm(AnalyseQueryParameter queryParameter,
                                       Map<String, Map<String, List<SchemeColSetting>>> checkMemberRefTypes,
                                       List<SchemeColSetting> notHasPermColTypes) {
        // For each dimension with known readable ids, every member that is not readable denies all
        // column types listed for it. Dimensions without permission data in dimPermMap are
        // skipped.
        if (checkMemberRefTypes == null || checkMemberRefTypes.size() == 0) {
            return;
        }

        List<String> notHasPermColNumbers = notHasPermColTypes.stream().map(e -> e.getNumber()).collect(Collectors.toList());
        Map<String, Set<Long>> dimPermMap = queryParameter.getDimPermMap();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        for (Map.Entry<String, Map<String, List<SchemeColSetting>>> checkMemberRefType : checkMemberRefTypes.entrySet()) {
            String dimKey = checkMemberRefType.getKey();
            // Only dimensions that queryMemberPerms filled have id sets; the others are not
            // restricted here.
            Set<Long> memberIds = dimPermMap.get(dimKey);
            if (memberIds == null) {
                continue;
            }

            Map<String, List<SchemeColSetting>> refTypes = checkMemberRefType.getValue();
            for (Map.Entry<String, List<SchemeColSetting>> refType : refTypes.entrySet()) {
                String memberNum = refType.getKey();
                List<SchemeColSetting> types = refType.getValue();
                List<String> schemeColNumbers = types.stream().map(e -> e.getNumber()).collect(Collectors.toList());
                // When every type under this member is already denied, the member lookup is
                // skipped.
                if (notHasPermColNumbers.containsAll(schemeColNumbers)) {
                    continue;
                }

                Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), memberNum);
                if (member == null) {
                    continue;
                }
                Long id = member.getId();
                // A readable member denies nothing.
                if (memberIds.contains(id)) {
                    continue;
                }

                // Types are added once each, even when several members deny them.
                for (SchemeColSetting type : types) {
                    if (notHasPermColTypes.contains(type)) {
                        continue;
                    }
                    // 对没有权限的列类型赋值
                    notHasPermColTypes.add(type);
                }
            }
        }
    }

    /*
     * 按列维度成员及汇总期间校验各列类型的权限
     */
    public void filterColDimPerm(AnalyseQueryParameter queryParameter,boolean needShowTotal) {
        // Records column denials per column-dimension member and per summary period. The column
        // dimension is checked together with the page and custom dimensions, the columns of fully
        // denied members are removed from the query, and, when totals are shown, the summary
        // periods are checked in the same way. A column denied in every summary period is denied
        // as "amountRange", and periods where every column is denied are removed. It returns early
        // when checks are off, no groups exist, no group matches, or the matched dimensions were
        // already checked.
        if (!queryParameter.isCheckDimPerm()) {
            return;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null || permDimGroups.size() == 0) {
            return;
        }

        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        List<String> toCheckDims = new ArrayList<>(pageDimKeys);
        String colDimKey = queryParameter.getColDimKey();
        // Adding the column dimension is what makes this check differ from the page-level one.
        toCheckDims.add(colDimKey);

        // 把自定义维度添加进来
        addCustomDims(toCheckDims, queryParameter, queryParameter.getQueryParam());

        AnalyseBudgetQueryService instance = getInstance();
        // 匹配对应的定向维度集
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permDimGroups,toCheckDims);
        if (matchedDims.size() == 0) {
            return;
        }
        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();
        if (hasCheckedPermDims != null) {
            // If the page-level check already covered exactly these dimensions, column members add
            // nothing new.
            if (matchedDims.containsAll(hasCheckedPermDims) && hasCheckedPermDims.containsAll(matchedDims)) {
                return;
            }
        }
        queryParameter.setHasCheckedPermDims(matchedDims);

        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();

        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16);
        pageDimKeys.forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            Member member = dimension.getMember(viewMap.get(e), queryParam.get(e).get(0));
            if (member != null) {
                pageDimMembers.put(e,new MemberItem(true,member.getId()));
            }
        });

        // 未在页面维度中的待校验维度取默认成员
        toCheckDims.forEach(e -> {
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);

                String memberNumber = e;

                // 如果是内部单位维度，要把单位维度设为无内部单位
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();

                }

                Member member = dimension.getMember(viewMap.get(e), memberNumber);
                if (member != null) {
                    pageDimMembers.put(e,new MemberItem(true,member.getId()));
                }
            }
        });

        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(), queryParameter.getBizModelId(),
                new ArrayList<>(matchedDims), UserUtils.getUserId(), DimMembPermType.READ);

        List<String> toRemoveColMembers = new ArrayList<>(16);
        // This is the live list in the query map, so the removeAll below changes which column
        // members are queried and shown.
        List<String> colMembers = queryParam.get(colDimKey);
        for (String colMember : colMembers) {
            Map<String, MemberItem> colDimMembers = new HashMap<>(pageDimMembers);
            // Column members missing from the view are not checked.
            Member cacheHelperMember = modelCacheHelper.getMember(colDimKey,viewMap.get(colDimKey),colMember);
            if (cacheHelperMember == null) {
                continue;
            }
            colDimMembers.put(colDimKey, new MemberItem(true, cacheHelperMember.getId()));

            for (SchemeColSetting colSetting : queryParameter.getColSettings()) {
                SchemeColType colType = colSetting.getColType();
                if (SchemeColType.FORMULA == colType || SchemeColType.DEFCol == colType) {
                    continue;
                }

                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colSetting.getNumber());
                if (preColType != null) {
                    if (!preColType.getCheckPerm()) {
                        continue;
                    }
                }

                Map<String, MemberItem> tmp = new HashMap<>(colDimMembers);
                // 替换维度取值范围
                instance.replaceDimRangeByPreColType(queryParameter,tmp,colSetting, modelCacheHelper);
                boolean check = checker.check(tmp);
                if (check) {
                    continue;
                }
                queryParameter.addNotHasPermColType(colMember, colSetting);
            }

            // A member whose visible columns are all denied is removed.
            if (instance.isAllColNotHasPerm(colMember,queryParameter)) {
                toRemoveColMembers.add(colMember);
            }
        }
        colMembers.removeAll(toRemoveColMembers);
        // Without a total column, summary periods need no check.
        if (!needShowTotal) {
            return;
        }
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        for (SchemeColSetting colSetting : queryParameter.getColSettings()) {
            SchemeColType colType = colSetting.getColType();
            if (SchemeColType.FORMULA == colType || SchemeColType.DEFCol == colType) {
                continue;
            }

            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colSetting.getNumber());
            if (preColType != null) {
                if (!preColType.getCheckPerm()) {
                    continue;
                }
            }

            Set<String> notHasPermPeriods = new HashSet<>(16);
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            // 替换维度取值范围
            instance.replaceDimRangeByPreColType(queryParameter,tmp,colSetting, modelCacheHelper);
            // Each summary period is put into the column dimension in turn on the same copy.
            for (String amountPeriod : amountPeriods) {
                tmp.put(colDimKey, new MemberItem(true,modelCacheHelper.getMember(colDimKey,viewMap.get(colDimKey),amountPeriod).getId()));
                boolean check = checker.check(tmp);
                if (check) {
                    continue;
                }
                notHasPermPeriods.add(amountPeriod);
                queryParameter.addNotHasPermColType(amountPeriod, colSetting);
            }

            // The summary cell is denied as a whole only when every summary period is denied for
            // this column.
            if (notHasPermPeriods.containsAll(amountPeriods)) {
                queryParameter.addNotHasPermColType("amountRange", colSetting);
            }
        }
        Set<String> toRemoveAmounts = new HashSet<>(16);
        for (String amountPeriod : amountPeriods) {
            if (instance.isAllColNotHasPerm(amountPeriod,queryParameter)) {
                toRemoveAmounts.add(amountPeriod);
            }
        }
        // The parameter's own period set is changed, so fully denied periods leave every later
        // summary computation.
        amountPeriods.removeAll(toRemoveAmounts);
    }

    private void addCustomDims(List<String> pageDimKeys,AnalyseQueryParameter queryParameter,Map<String, List<String>> queryParam) {
        // Dataset dimensions missing from the query are custom dimensions, and they are appended
        // to the given list.
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (!queryParam.containsKey(dimension)) {
                pageDimKeys.add(dimension);
            }
        }
    }

    public String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        // Returns the smallest or largest detail period number under a period given as a
        // DynamicObject, a number String, or a Member; a leaf returns its own number. A null
        // period raises KDBizException, and any other type returns null.
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请重新选择累计数范围。", "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin"));
        }
        String memberNumber;
        if (period instanceof DynamicObject) {
            DynamicObject periodDynamic = (DynamicObject) period;
            boolean isLeaf = periodDynamic.getBoolean("isleaf");
            if (isLeaf) {
                return periodDynamic.getString("number");
            }
            memberNumber = periodDynamic.getString("number");
        } else if (period instanceof String) {
            // A string is resolved as a budget-period member number with no view id.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, period.toString());
            if (member.isLeaf()) {
                return member.getNumber();
            }
            memberNumber = member.getNumber();
        } else if (period instanceof Member) {
            Member member = (Member) period;
            if (member.isLeaf()) {
                return member.getNumber();
            }
            memberNumber = member.getNumber();
        } else {
            return null;
        }

        // All detail descendants in view 0 are compared with String.compareTo, keeping the
        // smallest when isMin and the largest otherwise.
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
        String periodNumber = null;
        for (Member member : members) {
            String number = member.getNumber();
            if (periodNumber == null) {
                 periodNumber = number;
                 continue;
            }
            if (isMin && periodNumber.compareTo(number) > 0) {
                periodNumber = number;
            } else if (!isMin && periodNumber.compareTo(number) < 0) {
                periodNumber = number;
            }
        }

        return periodNumber;
    }

    public void queryAuditTrail(AnalyseQueryParameter queryParameter) {
        // Sets the audit trails used by the total-adjust columns. Both default to "EntityInput"
        // and are replaced by the member whose id the model parameters BG001 and BG004 hold under
        // "adjust_small", when that member exists.
        Long modelId = queryParameter.getModelId();

        queryParameter.setAdjustAuditTrail("EntityInput");
        Long adjustAuditId = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG001, "adjust_small");
        if (adjustAuditId != null) {
            Member member = queryParameter.getModelCacheHelper().getMember("AuditTrail", 0L, adjustAuditId);
            if (member != null) {
                queryParameter.setAdjustAuditTrail(member.getNumber());
            }

        }

        queryParameter.setAdjpstAuditTrail("EntityInput");
        Long adjpstAuditId = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG004, "adjust_small");
        if (adjpstAuditId != null) {
            Member member = queryParameter.getModelCacheHelper().getMember("AuditTrail", 0L, adjpstAuditId);
            if (member != null) {
                queryParameter.setAdjpstAuditTrail(member.getNumber());
            }

        }
    }

    public void queryMemberPerms(AnalyseQueryParameter queryParameter) {
        // Loads the readable member ids of the change-type, audit-trail, data-type and version
        // dimensions that are under permission control; checkSingleMemberPerm uses them later.
        Long modelId = queryParameter.getModelId();
        Map<String, Long> viewMap = queryParameter.getModelCacheHelper().getViewsByDataSet(queryParameter.getDatasetId());
        List<Dimension> permControlDims = DimMembPermUtil.getPermControlDim(modelId);
        // Only these four dimensions are read here, because the preset column types fix members in
        // them.
        List<String> pageDimKeys = Arrays.asList(SysDimensionEnum.ChangeType.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber(),
                SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.Version.getNumber());
        for (Dimension permControlDim : permControlDims) {
            String dimNumber = permControlDim.getNumber();
            if (!pageDimKeys.contains(dimNumber)) {
                continue;
            }
            // A null id set adds nothing, so checkSingleMemberPerm does not restrict that
            // dimension.
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(dimNumber, queryParameter.getModelId(),
                    queryParameter.getBizModelId(),viewMap.get(dimNumber), true);
            if (readPermMembIds != null) {
                queryParameter.addDimPerms(dimNumber, readPermMembIds);
            }
        }
    }

    /**
     * 根据Dim loadMember 构建树结构
     *
     * @param dimNum    维度编码
     * @param viewId    视图id
     * @param memNums   成员码
     * @return 树结构
     */
    public TreeNode getDimMemberTree(IModelCacheHelper modelCacheHelper,String dimNum, Long viewId, Collection<String> memNums) {
        // Builds a member tree under a synthetic root from long numbers joined by "!". Each member
        // is attached to its nearest ancestor already placed in the tree, or to the root. Members
        // should arrive parents first: a parent placed after its child does not get that child.
        TreeNode treeNode = new TreeNode("", "0", "root");
        // 根据视图获取成员
        List<Member> members = modelCacheHelper.getMembers(dimNum, viewId, memNums);
        if (members.isEmpty()) {
            return treeNode;
        }
        Map<String, TreeNode> longNumberMap = new HashMap<>(16);
        for (Member member : members) {
            TreeNode node = new TreeNode("0", member.getId().toString(), member.getNumber());
            String longNumber = member.getLongNumber();
            String parentLongNumber = "";
            // Example: long number "A!B!C" looks for "A!B", then "A", and falls back to the root.
            if (longNumber.lastIndexOf("!") != -1) {
                parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
            }
            // 向上查找已加入树中的最近上级节点
            while (!longNumberMap.containsKey(parentLongNumber)) {
                // The empty parent of a top-level member has no "!", so the search stops and the
                // member goes under the root.
                int i = parentLongNumber.lastIndexOf("!");
                if (i == -1) {
                    break;
                }
                parentLongNumber = parentLongNumber.substring(0, i);
            }
            if (longNumberMap.containsKey(parentLongNumber)) {
                TreeNode parentNode = longNumberMap.get(parentLongNumber);
                node.setParentid(parentNode.getId());
                parentNode.addChild(node);
            } else {
                treeNode.addChild(node);
            }
            // Every placed member is indexed by its full long number so later descendants can find
            // it.
            longNumberMap.put(longNumber, node);
        }
        return treeNode;
    }

    /*
     * 获取排序后的成员
     */
    public List<Member> getMemberSort(List<Member> members) {
        // Orders by level, then sequence, then number ignoring case.
        return members.stream().sorted((o1, o2) -> {
            int seq = o1.getLevel() - o2.getLevel();
            if (seq == 0) {
                seq = o1.getSeq() - o2.getSeq();
                if (seq == 0) {
                    seq = o1.getNumber().compareToIgnoreCase(o2.getNumber());
                }
            }
            return seq;
        }).collect(Collectors.toList());
    }

    public Map<String, SchemeColSetting> getSchemeColSettingMap(AnalyseQueryParameter queryParameter) {
        // Delegates to the parameter's map, which is keyed by column number.
        return queryParameter.getColSettingMap();
    }

    public Map<String, SchemeColSetting> getBudActRateMap(Map<String, SchemeColSetting> colSettingMap) {
        // Inputs of the budget-actual rate; a type missing from the scheme is stored with a null
        // value, which the permission checks skip.
        Map<String, SchemeColSetting> budActRateMap = new HashMap<>(16);
        budActRateMap.put(AnalysePreColType.OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.OCCUPY.getNumber()));
        budActRateMap.put(AnalysePreColType.EXECUTE.getNumber(),colSettingMap.get(AnalysePreColType.EXECUTE.getNumber()));
        budActRateMap.put(AnalysePreColType.BUDGET.getNumber(),colSettingMap.get(AnalysePreColType.BUDGET.getNumber()));
        budActRateMap.put(AnalysePreColType.INIT_ACTUAL.getNumber(),colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber()));
        return budActRateMap;
    }

    public Map<String, SchemeColSetting> getActualMap(Map<String, SchemeColSetting> colSettingMap) {
        // Inputs of the actual column.
        Map<String, SchemeColSetting> budActRateMap = new HashMap<>(16);
        budActRateMap.put(AnalysePreColType.OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.OCCUPY.getNumber()));
        budActRateMap.put(AnalysePreColType.EXECUTE.getNumber(),colSettingMap.get(AnalysePreColType.EXECUTE.getNumber()));
        budActRateMap.put(AnalysePreColType.INIT_ACTUAL.getNumber(),colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber()));
        return budActRateMap;
    }

    public Map<String, SchemeColSetting> getBalanceMap(Map<String, SchemeColSetting> colSettingMap) {
        // Inputs of the balance column: the rate inputs plus budget occupy.
        Map<String, SchemeColSetting> budActRateMap = new HashMap<>(16);
        budActRateMap.put(AnalysePreColType.OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.OCCUPY.getNumber()));
        budActRateMap.put(AnalysePreColType.EXECUTE.getNumber(),colSettingMap.get(AnalysePreColType.EXECUTE.getNumber()));
        budActRateMap.put(AnalysePreColType.BUDGET.getNumber(),colSettingMap.get(AnalysePreColType.BUDGET.getNumber()));
        budActRateMap.put(AnalysePreColType.INIT_ACTUAL.getNumber(),colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber()));
        budActRateMap.put(AnalysePreColType.BUD_OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.BUD_OCCUPY.getNumber()));
        return budActRateMap;
    }

    public Map<String, SchemeColSetting> getBalancePermMap(Map<String, SchemeColSetting> colSettingMap) {
        // Balance permission uses the control occupy and control execute types instead of plain
        // occupy and execute.
        Map<String, SchemeColSetting> balanceMap = new HashMap<>(16);
        balanceMap.put(AnalysePreColType.BUDGET.getNumber(),colSettingMap.get(AnalysePreColType.BUDGET.getNumber()));
        balanceMap.put(AnalysePreColType.CONTROL_OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.CONTROL_OCCUPY.getNumber()));
        balanceMap.put(AnalysePreColType.CONTROL_EXECUTE.getNumber(),colSettingMap.get(AnalysePreColType.CONTROL_EXECUTE.getNumber()));
        balanceMap.put(AnalysePreColType.INIT_ACTUAL.getNumber(),colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber()));
        balanceMap.put(AnalysePreColType.BUD_OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.BUD_OCCUPY.getNumber()));
        return balanceMap;
    }

    public Map<String, SchemeColSetting> getControlPermMap(Map<String, SchemeColSetting> colSettingMap) {
        // Inputs of the control actual and control rate columns.
        Map<String, SchemeColSetting> budActRateMap = new HashMap<>(16);
        budActRateMap.put(AnalysePreColType.CONTROL_OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.CONTROL_OCCUPY.getNumber()));
        budActRateMap.put(AnalysePreColType.CONTROL_EXECUTE.getNumber(),colSettingMap.get(AnalysePreColType.CONTROL_EXECUTE.getNumber()));
        budActRateMap.put(AnalysePreColType.INIT_ACTUAL.getNumber(),colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber()));
        budActRateMap.put(AnalysePreColType.BUD_OCCUPY.getNumber(),colSettingMap.get(AnalysePreColType.BUD_OCCUPY.getNumber()));
        return budActRateMap;
    }

    public List<SchemeColSetting> getControlCols(Map<String, SchemeColSetting> colSettingMap) {
        // Types that read the EntityInput trail and the Actual data type and ACTUAL version;
        // entries are null for types not in the scheme.
        List<SchemeColSetting> colSettingList = new ArrayList<>(16);
        colSettingList.add(colSettingMap.get(AnalysePreColType.OCCUPY.getNumber()));
        colSettingList.add(colSettingMap.get(AnalysePreColType.CONTROL_OCCUPY.getNumber()));
        colSettingList.add(colSettingMap.get(AnalysePreColType.EXECUTE.getNumber()));
        colSettingList.add(colSettingMap.get(AnalysePreColType.CONTROL_EXECUTE.getNumber()));
        colSettingList.add(colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber()));
        return colSettingList;
    }

    public void dealNumColMemberPerm(Map<String, Map<String, List<SchemeColSetting>>> checkMemberRefTypes, Map<String, SchemeColSetting> colSettingMap) {
        // Adds each number column under every dimension member its data map fixes, so denying that
        // member also denies the number column.
        for (SchemeColSetting colSetting : colSettingMap.values()) {
            if (SchemeColType.NUMCOL != colSetting.getColType()) {
                continue;
            }
            Map<String, String> dimMemMap = colSetting.getDataMap();
            for (Map.Entry<String, String> entry : dimMemMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                Map<String, List<SchemeColSetting>> colSettingListMap = checkMemberRefTypes.computeIfAbsent(dimNumber, v -> new HashMap<>(16));
                List<SchemeColSetting> colSettings = colSettingListMap.computeIfAbsent(memNumber, v -> new ArrayList<>(16));
                colSettings.add(colSetting);
            }
        }
    }

    public List<SchemeColSetting> getCtOccupations(Map<String, SchemeColSetting> colSettingMap) {
        // Column types that read the Occupation change type.
        List<SchemeColSetting> colSettingList = new ArrayList<>(16);
        colSettingList.add(colSettingMap.get(AnalysePreColType.OCCUPY.getNumber()));
        colSettingList.add(colSettingMap.get(AnalysePreColType.CONTROL_OCCUPY.getNumber()));
        return colSettingList;
    }

    public List<SchemeColSetting> getCtExecutes(Map<String, SchemeColSetting> colSettingMap) {
        // Column types that read the Execute change type.
        List<SchemeColSetting> colSettingList = new ArrayList<>(16);
        colSettingList.add(colSettingMap.get(AnalysePreColType.EXECUTE.getNumber()));
        colSettingList.add(colSettingMap.get(AnalysePreColType.CONTROL_EXECUTE.getNumber()));

        return colSettingList;
    }

    public List<SchemeColSetting> getCtActualChanges(Map<String, SchemeColSetting> colSettingMap) {
        // Column type that reads the ActualChanges change type.
        List<SchemeColSetting> colSettingList = new ArrayList<>(16);
        colSettingList.add(colSettingMap.get(AnalysePreColType.INIT_ACTUAL.getNumber()));

        return colSettingList;
    }

    private void addNumColDims(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // Adds each number column's fixed dimension members to the query so their cells are
        // fetched.
        AnalyseColTypeGroup colTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> numCols = colTypeGroup.getNumCols();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(numCols)) {
            return;
        }
        Set<String> colKeys = new HashSet<>(16);
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);
        for (String numCol : numCols) {
            // The setting number is the part after the last "_", e.g. "entryentity_p1_numcol3"
            // gives "numcol3".
            String colKey = numCol.substring(numCol.lastIndexOf("_") + 1);
            // Columns sharing a setting number are handled once.
            if (!colKeys.add(colKey)) {
                continue;
            }
            SchemeColSetting colSetting = colSettingMap.get(colKey);
            if (colSetting == null) {
                continue;
            }
            Map<String, String> dimMemMap = colSetting.getDataMap();
            for (Map.Entry<String, String> entry : dimMemMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                // A dimension missing from the query gets a new set with this member.
                Set<String> memNumbers = queryParam.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
                memNumbers.add(memNumber);
            }
        }
    }

    private void dealNumCols(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<MembersKey, IKDCell> dataMap, Map<String, String> memberMap) {
        // Fills number columns. Each reads the cell at its fixed members and column member, or
        // adds up the summary periods for the summary column, then rounds to the metric's display
        // scale. Only page-wide denials are checked here; row- and cell-level checks are not made.
        AnalyseColTypeGroup colTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> numCols = colTypeGroup.getNumCols();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(numCols)) {
            return;
        }
        String[] dimensionList = queryParameter.getDimensionList();
        String colDimKey = queryParameter.getColDimKey();
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        Map<String, Integer> metricDisplay = queryParameter.getMetricDisplay();
        Map<String, SchemeColSetting> colSettingMap = getSchemeColSettingMap(queryParameter);
        for (String numCol : numCols) {
            String colKey = numCol.substring(numCol.lastIndexOf("_") + 1);
            SchemeColSetting colSetting = colSettingMap.get(colKey);
            if (colSetting == null) {
                continue;
            }
            // A page-wide denial leaves the column empty rather than marking it "notPermCell".
            if (checkCurColTypeNotHasPerm(queryParameter, colSetting, "#")) {
                continue;
            }
            Map<String, String> newMemberMap = addColDimMember(queryParameter, numCol, memberMap, colDimKey);

            replaceDimRangeByPreColType(queryParameter, newMemberMap, colSetting);

            Object result = null;
            String metricNumber = newMemberMap.get("Metric");
            String colMember = newMemberMap.get(colDimKey);
            if (colMember != null) {
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(newMemberMap, dimensionList);
                IKDCell cell = dataMap.get(membersKey);
                if (cell != null) {
                    result = cell.getValue().getValue();
                }
            } else {
                // Summary cells start from zero only once a cell exists, so no cells leaves the
                // column empty.
                for (String amountPeriod : amountPeriods) {
                    newMemberMap.put(colDimKey, amountPeriod);
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(newMemberMap, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    if (cell != null) {
                        if (result == null) {
                            result = BigDecimal.ZERO;
                        }
                        if (result instanceof BigDecimal) {
                            result = ((BigDecimal) result).add(ConvertUtils.toDecimal( cell.getValue().getValue()));
                        }
                    }
                }
            }

            if (result instanceof BigDecimal && metricDisplay.get(metricNumber) != null) {
                result = ((BigDecimal) result).setScale(metricDisplay.get(metricNumber), RoundingMode.HALF_UP);
            }

            Integer colIndex = queryParameter.getColKeyMap().get(numCol);
            if (colIndex != null) {
                // Written through the index overload, so a null result leaves the cell untouched.
                setValue(analyseData, result, colIndex);
            }
        }
    }

    /*
     * 获取与已有数据科目同属一个组控规则的例外科目
     */
    public Set<String> getExceptAccounts(Long modelId, Long bizModelId, Set<String> existDataMembers) {
        // Returns the accounts of every grouped control rule that shares at least one account with
        // existDataMembers. existOlapData treats these accounts as having data. The set is empty
        // when group-control handling is off, and rule data is cached per model and business model
        // in ThreadCache.
        if (!isDealGroupControlAccount()) {
            return new HashSet<>(0);
        }

        // The cache key joins the model and business model ids, so each pair is loaded once per
        // thread cache.
        Map<Long, Set<String>> groupAccounts = (Map<Long, Set<String>>) ThreadCache.get("getExceptAccounts_"+modelId + "_" + bizModelId,
                () -> getGroupAccounts(modelId, bizModelId));

        Set<String> toAddAccounts = new HashSet<>(16);
        for (Set<String> accounts : groupAccounts.values()) {
            if (kd.bos.orm.util.CollectionUtils.containsAny(accounts, existDataMembers)) {
                toAddAccounts.addAll(accounts);
            }
        }
        return toAddAccounts;
    }

    private boolean isDealGroupControlAccount() {
        // Off unless the parameter is set; it also decides whether control columns count in the
        // row-emptiness test.
        return BgParamUtils.loadBooleanParam("EXECUTE_ANALYSE_DEAL_GROUP_CONTROL_ACCOUNT", false);
    }

    private Map<Long,Set<String>> getGroupAccounts(Long modelId, Long bizModelId) {
        // Reads control rules of this model and business model that belong to a group (group id
        // not 0).
        QFilter qFilter = new QFilter("model","=", modelId);
        qFilter.and("bussmodel","=", bizModelId);
        qFilter.and("group","!=",0L);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolrulemain",
                "id, accounts.account.number as accNumber", qFilter.toArray());

        Map<Long,Set<String>> groupAccounts = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            String accNumber = dynamicObject.getString("accNumber");
            // One rule row per account; they are collected per rule id into a set of account
            // numbers.
            groupAccounts.computeIfAbsent(id,k->new HashSet<>(16)).add(accNumber);
        }
        return groupAccounts;
    }

}
