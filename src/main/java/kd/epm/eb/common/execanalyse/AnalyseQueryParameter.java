/*
 * Carries one execution-analysis query from setup through paging. The constructor resolves the
 * model cache and the dataset's dimension numbers once; everything else is mutable state written
 * and read by the query code. Column layout, member selections, permission results, split and
 * paging counters and the row buffers all live here. Most collections are final and exposed live,
 * so callers change them through getters. refPeriods, formulaRelDataMap, controlDimensions,
 * permDimGroups, hasCheckedPermDims, splitDimRanges and notHasPermColSettings stay null until set.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * 执行分析报表一次查询的参数与中间结果。
 * <p>
 * 列以列 key 记录：colKeys 为列 key → 列类型编码（维度列为维度编码，列维度成员所在的 key 为成员编码），
 * colKeyList/colKeyMap 为列 key 在行数组中的位置。queryParam 为各维度参与查询的成员。
 */
public class AnalyseQueryParameter {

    private final Long modelId;
    private final Long bizModelId;
    private final Long datasetId;
    private final IModelCacheHelper modelCacheHelper;
    /**
     * getDimensionList hands out this array itself, so writing into it changes the parameter's
     * view of the dimensions.
     */
    private final String[] dimensionList;

    private String colDimKey;
    private final List<String> rowDimKeys = new ArrayList<>(16);
    private final List<String> rowDimControlKeys = new ArrayList<>(16);
    private final List<String> pageDimKeys = new ArrayList<>(16);

    /**
     * LinkedHashMap keeps columns in the order they were added, so iterating colKeys follows
     * column order.
     */
    private final Map<String, String> colKeys = new LinkedHashMap<>(16);
    /**
     * colKeyMap maps a key to its index and colKeyList maps an index to its key. Nothing here
     * keeps the two in step; whoever adds a column must update both.
     */
    private final Map<String, Integer> colKeyMap = new HashMap<>(16);
    private final List<String> colKeyList = new ArrayList<>(16);
    private final List<SchemeColSetting> colSettings = new ArrayList<>(16);
    /**
     * Null until setAnalyseColTypeGroup is called.
     */
    private AnalyseColTypeGroup analyseColTypeGroup;

    private final Map<String, List<String>> queryParam = new LinkedHashMap<>(16);
    private final Map<String, List<String>> olapParam = new LinkedHashMap<>(16);
    private final Map<String, String> dimMembers = new HashMap<>(16);
    /**
     * An ordered set: each period is kept once, in first-added order.
     */
    private final Set<String> amountPeriods = new LinkedHashSet<>(16);
    private final Set<String> referAmountPeriods = new LinkedHashSet<>(16);
    private final Map<String, String> maxMonthMap = new HashMap<>(16);
    private final Map<String, Integer> metricDisplay = new HashMap<>(16);
    /**
     * No add method exists; callers fill this set through getExceptAccounts.
     */
    private final Set<String> exceptAccounts = new HashSet<>(16);
    private List<String> refPeriods;
    /**
     * Duplicates are decided by SchemeColSetting's equals and hashCode, and insertion order is
     * kept.
     */
    private final Set<SchemeColSetting> refColTypes = new LinkedHashSet<>(16);
    private Map<Long, List<Long>> formulaRelDataMap;
    private List<String> controlDimensions;
    private String adjustAuditTrail;
    private String adjpstAuditTrail;

    private boolean checkDimPerm;
    private boolean checkRowPerm;
    private Map<String, List<SchemeColSetting>> notHasPermColSettings;
    private final Map<String, Set<Long>> dimPermMap = new HashMap<>(16);
    private List<PermDimGroup> permDimGroups;
    private Set<String> hasCheckedPermDims;

    private int maxQueryData;
    /**
     * Pages are one-based, so the first page is 1.
     */
    private int pageIndex = 1;
    private boolean needSplit;
    private boolean showEmpty;
    private String[] nextPageStartRowMembers;
    private List<SplitDimRange> splitDimRanges;
    /**
     * Starts at 0 and grows by one through increaseRangeCount; setCurRangeCount can reset it.
     */
    private int curRangeCount;
    private int curQueryDataCount = -1;

    private final List<Object[]> tmpData = new ArrayList<>(16);
    private final List<Map<String, String>> balanceMemberList = new ArrayList<>(16);
    private final List<Object[]> analyseData = new ArrayList<>(16);

    public AnalyseQueryParameter(Long modelId, Long bizModelId, Long datasetId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.datasetId = datasetId;
        // Constructing the parameter already calls ModelCacheContext.getOrCreate. The dimension
        // list is fetched once for datasetId and stays fixed for the object's life.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        this.dimensionList = modelCacheHelper.getDimensionNums(datasetId);
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /** 数据集的维度，按维度顺序 */
    public String[] getDimensionList() {
        return dimensionList;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    /** 各行维度在 colKeys 中的列 key，与 rowDimKeys 同序 */
    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public Map<String, Integer> getColKeyMap() {
        return colKeyMap;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    /** 列编码 → 列设置 */
    public Map<String, SchemeColSetting> getColSettingMap() {
        // Builds a new HashMap on every call. When two settings share a number, the merge keeps
        // the later one, so [budget#1, budget#2] maps budget to #2. A null entry in colSettings
        // throws NullPointerException.
        return colSettings.stream().collect(Collectors.toMap(SchemeColSetting::getNumber, e -> e, (n1, n2) -> n2));
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    /** 拆分查询时各维度取数的成员（行维度只留有数据的成员） */
    public Map<String, List<String>> getOlapParam() {
        return olapParam;
    }

    /** 行以外各维度的取值成员 */
    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    /** 汇总列累计的期间 */
    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    /**
     * Adding a period already present changes nothing, because the set drops duplicates.
     */
    public void addReferAmountPeriods(String period) {
        referAmountPeriods.add(period);
    }

    /** 期间（汇总列为 amountRange）→ 查询余额所用的期间 */
    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    /** 度量编码 → 显示的小数位 */
    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public Set<String> getExceptAccounts() {
        return exceptAccounts;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public void setRefPeriods(List<String> refPeriods) {
        this.refPeriods = refPeriods;
    }

    public Set<SchemeColSetting> getRefColTypes() {
        return refColTypes;
    }

    public void addRefColTypes(SchemeColSetting colSetting) {
        refColTypes.add(colSetting);
    }

    public Map<Long, List<Long>> getFormulaRelDataMap() {
        return formulaRelDataMap;
    }

    public void setFormulaRelDataMap(Map<Long, List<Long>> formulaRelDataMap) {
        this.formulaRelDataMap = formulaRelDataMap;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public String getAdjustAuditTrail() {
        return adjustAuditTrail;
    }

    public void setAdjustAuditTrail(String adjustAuditTrail) {
        this.adjustAuditTrail = adjustAuditTrail;
    }

    public String getAdjpstAuditTrail() {
        return adjpstAuditTrail;
    }

    public void setAdjpstAuditTrail(String adjpstAuditTrail) {
        this.adjpstAuditTrail = adjpstAuditTrail;
    }

    public boolean isCheckDimPerm() {
        return checkDimPerm;
    }

    public void setCheckDimPerm(boolean checkDimPerm) {
        this.checkDimPerm = checkDimPerm;
    }

    public boolean isCheckRowPerm() {
        return checkRowPerm;
    }

    /** 无权限的列：# 为整页，其余为列维度成员或 amountRange（汇总列）；没有记录时为 null */
    public Map<String, List<SchemeColSetting>> getNotHasPermColSettings() {
        return notHasPermColSettings;
    }

    public void addNotHasPermColType(String key, SchemeColSetting colSetting) {
        // Created lazily on the first add, so a query with no missing permissions never allocates
        // the map.
        if (notHasPermColSettings == null) {
            notHasPermColSettings = new HashMap<>(16);
        }
        List<SchemeColSetting> colSettingList = notHasPermColSettings.computeIfAbsent(key, k -> new ArrayList<>(16));
        // The contains check keeps each setting once per key, using SchemeColSetting's equals. For
        // example, adding the budget setting twice under "#" leaves one entry.
        if (!colSettingList.contains(colSetting)) {
            colSettingList.add(colSetting);
        }
    }

    /** 维度 → 可读成员 id（只记录受限的维度） */
    public Map<String, Set<Long>> getDimPermMap() {
        return dimPermMap;
    }

    public void addDimPerms(String dimNumber, Set<Long> memberIds) {
        // put replaces any earlier set for the same dimension instead of merging ids, and it
        // stores the caller's set itself.
        dimPermMap.put(dimNumber, memberIds);
    }

    public List<PermDimGroup> getPermDimGroups() {
        return permDimGroups;
    }

    public void setPermDimGroups(List<PermDimGroup> permDimGroups) {
        this.permDimGroups = permDimGroups;
    }

    public Set<String> getHasCheckedPermDims() {
        return hasCheckedPermDims;
    }

    public void setHasCheckedPermDims(Set<String> hasCheckedPermDims) {
        this.hasCheckedPermDims = hasCheckedPermDims;
    }

    /** 一页的行数，0 为不限 */
    public int getMaxQueryData() {
        return maxQueryData;
    }

    public void setMaxQueryData(int maxQueryData) {
        this.maxQueryData = maxQueryData;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public String[] getNextPageStartRowMembers() {
        return nextPageStartRowMembers;
    }

    public void setNextPageStartRowMembers(String[] nextPageStartRowMembers) {
        this.nextPageStartRowMembers = nextPageStartRowMembers;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    /** 已经走过的行维度成员组合数 */
    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    public void increaseRangeCount() {
        // Increments with no bound check; callers compare the count against their own limits.
        curRangeCount++;
    }

    /** 已查询的拆分范围的下标，尚未查询时为 -1 */
    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    /** 待取余额的行 */
    public List<Object[]> getTmpData() {
        return tmpData;
    }

    /** 待取余额的行的维度成员，与 tmpData 一一对应 */
    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    public void addBalanceMember(Map<String, String> balanceMember) {
        // This appends only to balanceMemberList, while tmpData is filled through its getter. Each
        // call must be matched by one tmpData row so that index i of both lists refers to the same
        // row.
        balanceMemberList.add(balanceMember);
    }

    /** 结果行 */
    public List<Object[]> getAnalyseData() {
        return analyseData;
    }
}
