/*
 * Handles whole-bill budget adjustments against the OLAP cube: it reads the base budget values for
 * each bill row, writes occupied amounts and final adjusted amounts back, builds comparison rows
 * and queries control balances. Rows are grouped by a text key of dimension@member pairs joined by
 * "!!", so rows that hit the same cell are summed or chained rather than handled one by one.
 * Reading goes from head members, to row members grouped per dataset, to one OLAP query per
 * dataset, and then matches the results back to rows through the same key format. Both save paths
 * write incrementally and then pass the written cells to the rule chain on a thread pool, carrying
 * the caller's trace id.
 */
package kd.epm.eb.business.adjust.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/**
 * 整单调整单处理器
 */
public class OverallAdjustBillServiceImpl implements IAdjustBillService {

    private static final Log log = LogFactory.getLog(OverallAdjustBillServiceImpl.class);

    /**
     * Shared instance created lazily by getInstance; the only other field is the logger, so the
     * instance keeps no per-bill state between calls.
     */
    private static OverallAdjustBillServiceImpl instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static OverallAdjustBillServiceImpl getInstance() {
        if (instance == null) {
            instance = new OverallAdjustBillServiceImpl();
        }
        return instance;
    }

    /**
     * 获取调整单的基础预算数据
     */
    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        // Timing steps are collected in one LogStats and written as a single info line just before
        // returning.
        LogStats stats = new LogStats("getRowBudgetData-log:");
        stats.addInfo("getRowBudgetData-start.");
        stats.addInfo("billNumber=" + adjustBill.getBillNumber());

        // 查询条件的维度和成员
        Map<String, Set<String>> memberInfo = new HashMap<>(16);

        // 补充单据头的维度和成员
        setMemberWithBillHead(adjustBill, memberInfo);

        stats.add("setMemberWithBillHead end.");

        // 设置行数据的查询条件
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap = new LinkedHashMap<>(16);
        // Per-dataset query filters keyed by dataset id; each holds the head members plus the
        // members of that dataset's rows, and is filled by setMemberWithBillDetail.
        Map<Long, Map<String, Set<String>>> datasetDimMemMap = new LinkedHashMap<>(16);
        // 补充单据行的维度和成员
        setMemberWithBillDetail(adjustBill, memberInfo, rowBudgetDataMap, datasetDimMemMap);

        stats.add("setMemberWithBillDetail end.");

        // 从olap数据库查询基础预算数据
        Map<String, Object> olapData = queryOlapData(adjustBill, datasetDimMemMap);

        // The order of these steps matters: setRowBudgetData can only attach OLAP values to keys
        // that setMemberWithBillDetail has already put into rowBudgetDataMap.
        stats.add("queryOlapData end.");

        // 缓存基础预算数据
        setRowBudgetData(olapData, rowBudgetDataMap);

        stats.add("setRowBudgetData end.");

        stats.addInfo("getRowBudgetData-end.");
        log.info(stats.toString());
        // Each key maps to (row number, base value) pairs, where the base value is the OLAP value
        // plus the adjust data of earlier rows with the same key.
        return rowBudgetDataMap;
    }

    /**
     * Returns false when the bill, its model or its business model is missing. Otherwise it
     * returns true only when the business model has the internal company dimension and the control
     * setting for this model and bill type enables it.
     */
    public boolean isShowIC(AdjustBill adjustBill) {
        if ((adjustBill == null || adjustBill.getModel() == null || adjustBill.getBizModel() == null)) {
            return false;
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
        List<Dimension> dimension = cacheHelper.getDimensionListByBusModel(adjustBill.getBizModel().getId());
        boolean hasIC = dimension.stream().anyMatch(d -> SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber()));
        return hasIC && ControlParamsSettingUtil.isAdjustInternalCompany(adjustBill.getModel().getId(), adjustBill.getBillType());
    }

    /**
     * 保存占用数据至OLAP数据库
     */
    @Override
    public void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit) {
        log.info("OverallAdjustBillService#saveOccupyData2Olap start billNumber={}", adjustBill.getBillNumber());

        long modelId = adjustBill.getModel().getId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);

        String dataTypeNumber = adjustBill.getDataType().getNumber();
        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        String versionNumber = adjustBill.getVersion().getNumber();
        String currencyNumber = adjustBill.getCurrency().getNumber();

        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        // Rows that hit the same cell are summed first, so each cell is written once per call; the
        // first row of each group supplies the dimension members.
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = getSameDimRowDataMap(billDetailList);

        for (Map.Entry<String, List<AdjustBillDetail>> entry : sameDimRowDataMap.entrySet()) {

            List<AdjustBillDetail> rowList = entry.getValue();
            BigDecimal adjustValue = BigDecimal.ZERO;

            for (AdjustBillDetail row : rowList) {
                // On submit the new adjust data is summed; otherwise the previously submitted
                // values are summed, so the reversing write uses the amount that was submitted.
                if (isSubmit) {
                    adjustValue = adjustValue.add(row.getAdjustData());
                } else {
                    adjustValue = adjustValue.add(row.getSubmitValue());
                }
            }

            // Only net decreases are occupied: a group whose sum is zero or positive writes
            // nothing. Example: rows of -30 and +10 sum to -20 and are written; rows of -10 and
            // +10 sum to 0 and are skipped.
            if (adjustValue.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }

            BigDecimal value = adjustValue;
            // On submit the negative sum is written as it is. Otherwise it is negated, so a group
            // whose submitted values sum to -20 is written as +20 under the same members,
            // offsetting the earlier occupation.
            if (!isSubmit) {
                value = adjustValue.negate();
            }

            AdjustBillDetail billDetail = rowList.get(0);

            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();

            Map<String, String> dimMemberMap = new HashMap<>(16);
            dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            // Occupied amounts always go to the fixed BudgetOccupation audit trail member, unlike
            // saveBudgetData2Olap, which reads its audit trail from the control settings.
            dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
            Long datasetId = billDetail.getDatasetId();
            // The internal company member is set only when the row's dataset has that dimension,
            // with ICNone used for a row without an internal company.
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                if (billDetail.getIc() == null) {
                    dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                } else {
                    dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), billDetail.getIc().getNumber());
                }
            }
            //自定义维度
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {
                dimMemberMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
            }

            // These are declared outside the try so that the finally block can close the writer
            // and decide whether to run the rule chain.
            IShrekSave shrekSave = null;
            String[] dimensionNums = null;
            String[] metas = null;
            boolean saveSuccess = true;
            try {
                Model model = cacheHelper.getModelobj();
                DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
                Dataset dataset = Dataset.of(datasetObj);
                dimensionNums = cacheHelper.getDimensionNums(datasetId);
                // The metas are built from the member map and the dataset's dimension numbers, and
                // both arrays are passed to the writer and to the rule chain.
                metas = AdjustHelper.getCellMeta(dimMemberMap, dimensionNums);
                log.info("OverallAdjustBillService#saveOccupyData2Olap billNumber={}, metas={}, value={}", adjustBill.getBillNumber(), metas, value);
                LogStats stats = new LogStats("budget-shrek-log : ");
                stats.addInfo("begin-saveOccupyData2Olap");
                // The bill number and the Adjust audit event are set on the context before the
                // writer is opened, so the write is tagged with them.
                OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
                // A separate writer is opened and closed for each group, so a bill with several
                // groups performs several writes.
                shrekSave = ShrekOlapServiceHelper.saveDataByIncrement(model, dataset, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats));
                shrekSave.add(metas, value);
            } catch (Exception ex) {
                saveSuccess = false;
                log.error("OverallAdjustBillService#saveOccupyData2Olap error:" + ex);
                throw new KDBizException(ex.getMessage());
            } finally {
                if (shrekSave != null) {
                    shrekSave.close();
                }
                if (saveSuccess && dimensionNums != null && metas != null) {
                    // 保存完触发规则链计算
                    syncExecuteRuleChain(modelId, value, datasetId, dimensionNums, metas);
                }
            }
        }
    }

    /**
     * Reads the trace id on the calling thread before handing the work to the rule pool, because
     * the pooled thread has its own request context.
     */
    private void syncExecuteRuleChain(long modelId, BigDecimal value, Long datasetId, String[] dimensionNums, String[] metas) {
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.RULE_CALL_EXECUTION_POOL.execute(() -> syncExecuteRuleChain(modelId, value, datasetId, dimensionNums, metas, traceId));
    }

    /**
     * Builds a single cell whose row holds the value first and the metas after it, in the order of
     * the dimension list passed alongside.
     */
    private void syncExecuteRuleChain(long modelId, BigDecimal value, Long datasetId, String[] dimensionNums, String[] metas, String traceId) {
        RequestContext.getOrCreate().setTraceId(traceId);
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(1);
        // Example: for metas [a, b, c] and value -20 the row is [-20, a, b, c], one element longer
        // than metas.
        Object[] row = new Object[metas.length + 1];
        row[0] = value;
        System.arraycopy(metas, 0, row, 1, metas.length);
        cells.add(BGCells.of(row, Arrays.asList(dimensionNums)));
        RuleExecutionService.getInstance().executeRuleChain(null,
                datasetId,
                modelId,
                cells,
                RuleExecuteTypeEnum.ADJUST.getType());
    }

    /**
     * 保存预算数据至OLAP数据库
     */
    @Override
    public void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit) {
        log.info("OverallAdjustBillService#saveBudgetData2Olap start billNumber={}", adjustBill.getBillNumber());

        Long modelId = adjustBill.getModel().getId();
        String billType = adjustBill.getBillType();
        // The audit trail comes from the control settings for this model and bill type, and every
        // cell written in this call uses it.
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, billType, ModelUtil.isEbOrBgModel(modelId));

        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        Map<Long, List<BGCell>> datasetCellMap = new HashMap<>(billDetailList.size());
        // Groups follow the same key as saveOccupyData2Olap, so rows on the same cell are written
        // as one summed value.
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = getSameDimRowDataMap(billDetailList);

        // 获取相同维度的多条行数据的数值合计
        for (Map.Entry<String, List<AdjustBillDetail>> entry : sameDimRowDataMap.entrySet()) {

            List<AdjustBillDetail> rowList = entry.getValue();
            BigDecimal adjustValue = BigDecimal.ZERO;

            for (AdjustBillDetail row : rowList) {
                adjustValue = adjustValue.add(row.getAdjustData());
            }

            // Groups that net to zero are skipped, so offsetting rows write nothing and start no
            // rule chain.
            if (adjustValue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // 非审核时，数值取反
            if (!isAudit) {
                // Example: rows of +50 and -20 give +30, which is written as +30 on audit and as
                // -30 otherwise, so calling both ways brings the cell back to its starting value.
                adjustValue = adjustValue.negate();
            }

            AdjustBillDetail billDetail = rowList.get(0);
            Map<String, String> memberMap = new HashMap<>(16);
            Long datasetId = billDetail.getDatasetId();
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            // Cells are collected per dataset because each save request targets a single dataset.
            List<BGCell> bgCells = datasetCellMap.computeIfAbsent(datasetId, v -> new LinkedList<>());
            memberMap.put(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());
            memberMap.put(SysDimensionEnum.ChangeType.getNumber(), adjustBill.getChangeType().getNumber());
            memberMap.put(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());
            memberMap.put(SysDimensionEnum.Currency.getNumber(), adjustBill.getCurrency().getNumber());
            memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            memberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            memberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            memberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            // The internal company member is added only for datasets that have that dimension,
            // with ICNone when the row has none.
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                if (billDetail.getIc() != null) {
                    memberMap.put(SysDimensionEnum.InternalCompany.getNumber(), billDetail.getIc().getNumber());
                } else {
                    memberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                }
            }

            //自定义维度
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {

                String dimNumber = customDim.getDimNumber();
                String memberNumber = customDim.getMemberNumber();
                memberMap.put(dimNumber, memberNumber);
            }

            BGCell bgCell = new BGCell(memberMap, adjustValue);
            bgCells.add(bgCell);
        }

        OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));

        // Writes skip the permission check, raise an error when the data is locked, and add to
        // current cell values instead of replacing them.
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        olapWriteOption.setValidPerm(false);
        olapWriteOption.setDataLockThrowErr(true);
        olapWriteOption.setIncrement(true);
        Map<Long, List<BGCell>> changedCellMap = new HashMap<>(billDetailList.size());

        for (Map.Entry<Long, List<BGCell>> entry : datasetCellMap.entrySet()) {

            Long datasetId = entry.getKey();
            List<BGCell> cellValues = entry.getValue();
            // The save returns the cells it changed, and only these are passed on to the rule
            // chain.
            List<BGCell> changedCells = OlapCommService.getInstance().save(new SaveRequest(modelId, datasetId, cellValues), olapWriteOption);
            // computeIfAbsent already stores the list in the map, so the put below writes back
            // that same list.
            List<BGCell> bgCells = changedCellMap.computeIfAbsent(datasetId, v -> Lists.newArrayList());
            bgCells.addAll(changedCells);
            changedCellMap.put(datasetId, bgCells);
        }

        // 保存完触发规则链计算
        for (Map.Entry<Long, List<BGCell>> entry : changedCellMap.entrySet()) {
            Long datasetId = entry.getKey();
            List<BGCell> changedCells = entry.getValue();
            // A dataset whose save changed no cells starts no rule chain.
            if (changedCells == null || changedCells.isEmpty()) {
                continue;
            }
            log.info("OverallAdjustBillService#saveBudgetData2Olap==>billNumber={}, datasetId={}, changedCells={}", adjustBill.getBillNumber(), datasetId, SerializationUtils.toJsonString(changedCells));
            // The trace id is read here on the calling thread and set inside the task, so the rule
            // chain logs under the same trace as the bill.
            String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.RULE_CALL_EXECUTION_POOL.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                RuleExecutionService.getInstance().executeRuleChain(null,
                        datasetId,
                        modelId,
                        changedCells,
                        RuleExecuteTypeEnum.ADJUST.getType());
            });
        }
    }

    /**
     * 获取预算控制数据
     */
    @Override
    public Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill, List<CompareDataPojo> compareDataPojoList) {
        Long modelId = adjustBill.getModel().getId();
        Long bizModelId = adjustBill.getBizModel().getId();
        String formType = adjustBill.getBillType();
        List<String> types = new ArrayList<>(1);
        // Balances are queried for the month control type only.
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        // One member map per bill row, built by getMembers with the display audit trail.
        List<Map<String, String>> members = getMembers(adjustBill);

        // 实例化预算控制
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();

        Collection<IBudgetBalance> iBudgetBalances ;

        // When the reduce-bill setting is on for this model and bill type, an adjust value map
        // built from the comparison rows' "submitValue" field is passed as an extra argument;
        // otherwise the plain query is used.
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType)) {
            // 获取调整额
            Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "submitValue", formType);
            iBudgetBalances = bgControlCaller.queryBalance(modelId, members, types, true, true, bizModelId, submitValueMap);
        } else {
            iBudgetBalances = bgControlCaller.queryBalance(modelId, members, types, true, true, bizModelId);
        }
        return iBudgetBalances;
    }

    /**
     * 获取调整单行数据的比较数据
     */
    @Override
    public List<CompareDataPojo> getCompareDataList(AdjustBill adjustBill) {
        Long modelId = adjustBill.getModel().getId();
        Long bizModelId = adjustBill.getBizModel().getId();
        String dataTypeNumber = adjustBill.getDataType().getNumber();
        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        String versionNumber = adjustBill.getVersion().getNumber();
        String currencyNumber = adjustBill.getCurrency().getNumber();

        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        StringBuilder rowDimMembers = new StringBuilder();
        // rowDataMap keeps the first pojo seen for each key, and that pojo's submit value
        // accumulates the group's sum; rowListMap keeps every pojo for each key.
        Map<String, CompareDataPojo> rowDataMap = new HashMap<>(16);
        Map<String, List<CompareDataPojo>> rowListMap = new HashMap<>(16);
        List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();

        for (int i = 0; i < adjustBillDetailList.size(); i++) {

            AdjustBillDetail billDetail = adjustBillDetailList.get(i);
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            // A row without an internal company is keyed as ICNone, but the pojo's internal
            // company number is set only when the row has one.
            String icNumber = billDetail.getIc() == null ? "ICNone" : billDetail.getIc().getNumber();
            BigDecimal submitValue = billDetail.getSubmitValue();

            // This key joins period, entity, account and metric with "!!". The internal company
            // pair follows the metric with no separator, and each custom pair is wrapped in "!!",
            // so these keys are compared only among themselves here.
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!");
            rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!");
            rowDimMembers.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!");
            rowDimMembers.append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            rowDimMembers.append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);

            CompareDataPojo compareDataPojo = new CompareDataPojo();
            compareDataPojo.setRow(billDetail.getRow());
            compareDataPojo.setPreiod(periodNumber);
            compareDataPojo.setDatatypeNumber(dataTypeNumber);
            compareDataPojo.setChangetypeNumber(changeTypeNumber);
            compareDataPojo.setVersionNumber(versionNumber);
            compareDataPojo.setCurrencyNumber(currencyNumber);
            compareDataPojo.setOrgnumber(entityNumber);
            compareDataPojo.setAccountNumber(accountNumber);
            compareDataPojo.setMetricNumber(metricNumber);
            if (billDetail.getIc() != null) {
                compareDataPojo.setInternalCompanyNumber(icNumber);
            }
            compareDataPojo.setSubmitValue(submitValue);
            compareDataPojo.setModel(modelId);
            compareDataPojo.setBizmodel(bizModelId);

            Map<String, String> customDimMap = new HashMap<>(16);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            List<CustomDim> customDimList = billDetail.getCustomDimList();

            for (CustomDim customDim : customDimList) {

                String dimKey = customDim.getDimKey();
                String dimNumber = customDim.getDimNumber();
                String dimMemNumber = customDim.getMemberNumber();
                // customDimMap is keyed by dimension key and customDimMemberMap by dimension
                // number; both hold the member number.
                customDimMap.put(dimKey, dimMemNumber);
                customDimMemberMap.put(dimNumber, dimMemNumber);
                rowDimMembers.append("!!").append(dimNumber).append("@").append(dimMemNumber).append("!!");
            }

            compareDataPojo.setCustomdimMap(customDimMap);
            compareDataPojo.setCustomdimMemberMap(customDimMemberMap);

            // A repeated key adds this row's submit value to the group's first pojo; the current
            // pojo keeps its own value until the second pass.
            if (rowDataMap.containsKey(rowDimMembers.toString())) {

                CompareDataPojo dataPojo = rowDataMap.get(rowDimMembers.toString());
                BigDecimal newSubmitValue = dataPojo.getSubmitValue().add(submitValue);
                dataPojo.setSubmitValue(newSubmitValue);

            } else {

                rowDataMap.put(rowDimMembers.toString(), compareDataPojo);
            }

            List<CompareDataPojo> dataList = rowListMap.computeIfAbsent(rowDimMembers.toString(), v -> new ArrayList<>(16));
            dataList.add(compareDataPojo);
            // Resets the shared builder so the next row's key starts empty.
            rowDimMembers.setLength(0);
        }

        // Second pass: the output follows HashMap key order, not detail row order, and every pojo
        // of every group is added exactly once.
        for (Map.Entry<String, List<CompareDataPojo>> entry : rowListMap.entrySet()) {

            CompareDataPojo dataPojo = rowDataMap.get(entry.getKey());
            List<CompareDataPojo> dataList = entry.getValue();

            for (CompareDataPojo data : dataList) {

                BigDecimal submitValue = dataPojo.getSubmitValue();
                // A positive group sum zeroes every pojo in the group, and a zero or negative sum
                // is copied to each of them. Example: values 5 and 3 make the first pojo 8; the
                // first iteration zeroes it, and the second then reads 0 and sets the second pojo
                // to 0. Values -5 and 3 give -2, which ends up on both.
                if (submitValue.compareTo(BigDecimal.ZERO) > 0) {
                    dataPojo.setSubmitValue(BigDecimal.ZERO);
                } else {
                    data.setSubmitValue(submitValue);
                }

                compareDataPojoList.add(data);
            }
        }

        return compareDataPojoList;
    }

    /**
     * 查询条件中设置单据头维度和成员
     */
    private void setMemberWithBillHead(AdjustBill adjustBill, Map<String, Set<String>> memberInfo) {

        Set<String> dataTypeSet = new HashSet<>(1);
        Set<String> changeTypeSet = new HashSet<>(1);
        Set<String> versionSet = new HashSet<>(1);

        // Actual bills always query the fixed Actual, ActualChanges and ACTUAL members, whatever
        // the head's data type, change type and version are.
        if (adjustBill.isActual()) {

            dataTypeSet.add("Actual");
            changeTypeSet.add("ActualChanges");
            versionSet.add("ACTUAL");

        } else {

            String dataTypeNumber = adjustBill.getDataType().getNumber();
            dataTypeSet.add(dataTypeNumber);

            String changeTypeNumber = adjustBill.getChangeType().getNumber();
            changeTypeSet.add(changeTypeNumber);

            String versionNumber = adjustBill.getVersion().getNumber();
            versionSet.add(versionNumber);
        }

        // 币种
        String currencyNumber = adjustBill.getCurrency().getNumber();
        Set<String> currencySet = new HashSet<>(1);
        currencySet.add(currencyNumber);

        long modelId = adjustBill.getModel().getId();
        String formType = adjustBill.getBillType();
        // Reading uses the display audit trail from getAuditTrailShow, while saveBudgetData2Olap
        // writes with getAuditTrail.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        Set<String> auditTrailSet = new HashSet<>(1);
        auditTrailSet.add(auditTrail);

        // These five sets are later copied by reference into every dataset filter through putAll,
        // so a change to one set shows in all of them.
        memberInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypeSet);
        memberInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeSet);
        memberInfo.put(SysDimensionEnum.Version.getNumber(), versionSet);
        memberInfo.put(SysDimensionEnum.Currency.getNumber(), currencySet);
        memberInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailSet);
    }

    /**
     * 查询条件中设置单据行维度和成员
     */
    private void setMemberWithBillDetail(AdjustBill adjustBill, Map<String, Set<String>> memberInfo, Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap, Map<Long, Map<String, Set<String>>> datasetDimMemMap) {

        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        // An empty bill leaves both output maps empty, so the later query and the matching step do
        // nothing.
        if (CollectionUtils.isEmpty(billDetailList)) {
            return;
        }

        Long modelId = adjustBill.getModel().getId();
        // 保存单行维度和调整额
        Map<String, BigDecimal> rowAdjustDataMap = new HashMap<>(billDetailList.size());
        StringBuilder rowDimMembers = new StringBuilder();
        ModelCacheContext.getOrCreate(modelId);

        // Passed to every isHasInternalCompany call in the loop, so the same map is shared across
        // all rows.
        Map<Long, Boolean> hasICDataIds = new HashMap<>(16);

        for (AdjustBillDetail billDetail : billDetailList) {

            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            String icNumber = billDetail.getIc() == null ? "ICNone" : billDetail.getIc().getNumber();

            // The key format must equal what queryOlapData builds from OLAP cells: period, entity,
            // account and metric, then the internal company only for datasets that have it, then
            // the custom pairs, all joined by "!!".
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!")
                    .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);

            if (AdjustHelper.isHasInternalCompany(modelId, billDetail.getDatasetId(), hasICDataIds)) {

                rowDimMembers.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
            }

            //自定义维度
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {

                rowDimMembers.append("!!").append(customDim.getDimNumber()).append("@").append(customDim.getMemberNumber());
            }

            // Each row's starting value is the sum of the adjust data of earlier rows with the
            // same key, and the OLAP value is added later. Example: rows 1, 2 and 3 with adjust
            // 10, 20 and 30 start at 0, 10 and 30; with an OLAP value of 100 they end at 100, 110
            // and 130.
            if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {

                BigDecimal adjustData = rowAdjustDataMap.get(rowDimMembers.toString());
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDimMembers.toString());
                rowValueList.add(new Pair<>(billDetail.getRow(), adjustData));
                rowAdjustDataMap.put(rowDimMembers.toString(), adjustData.add(billDetail.getAdjustData()));

            } else {

                rowAdjustDataMap.put(rowDimMembers.toString(), billDetail.getAdjustData());
                List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.computeIfAbsent(rowDimMembers.toString(), v -> new ArrayList<>(16));
                rowValueList.add(new Pair<>(billDetail.getRow(), new BigDecimal(0)));
            }

            // 维度成员集合，根据实体数据Id，分组维度成员
            rowDimMembers.setLength(0);
            Long datasetId = billDetail.getDatasetId();

            // The first row of a dataset fixes which dimensions its filter holds; later rows only
            // add members to those dimensions, so a dimension missing from the first row is never
            // added.
            if (datasetDimMemMap.containsKey(datasetId)) {

                // 用于获取一次数据库，將所有行对象的预算数据同时查询出来，并保存
                // 以后再设置行数据的预算，从map中获取预算
                Map<String, Set<String>> existedMemberInfo = datasetDimMemMap.get(datasetId);
                // The head dimensions fall through to the custom loop, where no custom dimension
                // number matches them, so their sets stay as they were.
                for (Map.Entry<String, Set<String>> entry : existedMemberInfo.entrySet()) {
                    String dimKey = entry.getKey();
                    Set<String> dimMemberSet = entry.getValue();
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey)) {
                        dimMemberSet.add(periodNumber);
                        continue;
                    }

                    if (SysDimensionEnum.Entity.getNumber().equals(dimKey)) {
                        dimMemberSet.add(entityNumber);
                        continue;
                    }

                    if (SysDimensionEnum.Account.getNumber().equals(dimKey)) {
                        dimMemberSet.add(accountNumber);
                        continue;
                    }

                    if (SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
                        dimMemberSet.add(metricNumber);
                        continue;
                    }

                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dimKey)) {
                        dimMemberSet.add(icNumber);
                        continue;
                    }

                    for (CustomDim customDim : customDimList) {
                        String dimNumber = customDim.getDimNumber();
                        if (dimNumber.equals(dimKey)) {
                            dimMemberSet.add(customDim.getMemberNumber());
                        }
                    }
                }

            } else {

                // Each dataset gets a fresh map. The head member sets are shared through putAll,
                // while setRowMemberInfo puts new sets for the row dimensions.
                Map<String, Set<String>> datasetMemberInfo = new HashMap<>(16);
                datasetMemberInfo.putAll(memberInfo);
                setRowMemberInfo(billDetail, datasetMemberInfo, modelId, datasetId);
                datasetDimMemMap.put(datasetId, datasetMemberInfo);
            }
        }
    }

    /**
     * 设置行维度成员信息
     */
    private void setRowMemberInfo(AdjustBillDetail billDetail, Map<String, Set<String>> memberInfo, Long modelId, Long datasetId) {

        // 预算期间
        Set<String> budgetPeriodSet = new HashSet<>(16);
        // Each row dimension gets a new one-member set, which replaces any set already stored in
        // the map for that dimension.
        budgetPeriodSet.add(billDetail.getBudgetPeriod().getNumber());
        memberInfo.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriodSet);

        // 组织
        Set<String> entitySet = new HashSet<>(16);
        entitySet.add(billDetail.getEntity().getNumber());
        memberInfo.put(SysDimensionEnum.Entity.getNumber(), entitySet);

        // 科目
        Set<String> accountSet = new HashSet<>(16);
        accountSet.add(billDetail.getAccount().getNumber());
        memberInfo.put(SysDimensionEnum.Account.getNumber(), accountSet);

        // 指标
        Set<String> metricSet = new HashSet<>(16);
        metricSet.add(billDetail.getMetric().getNumber());
        memberInfo.put(SysDimensionEnum.Metric.getNumber(), metricSet);

        // The internal company filter is added only when the dataset has that dimension, with
        // ICNone for rows without an internal company.
        if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {

            // 往来单位
            Set<String> companySet = new HashSet<>(1);
            companySet.add(billDetail.getIc() == null ? "ICNone" : billDetail.getIc().getNumber());
            memberInfo.put(SysDimensionEnum.InternalCompany.getNumber(), companySet);
        }

        // 自定义维度
        List<CustomDim> customDimList = billDetail.getCustomDimList();
        for (CustomDim customDim : customDimList) {

            String dimNumber = customDim.getDimNumber();
            Set<String> customDimSet = new HashSet<>(16);
            customDimSet.add(customDim.getMemberNumber());
            memberInfo.put(dimNumber, customDimSet);
        }
    }

    /**
     * 从OLAP查询基础预算数据
     */
    public Map<String, Object> queryOlapData(AdjustBill adjustBill, Map<Long, Map<String, Set<String>>> datasetDimMemMap) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
        StringBuilder dims = new StringBuilder();
        Map<String, Object> olapData = new HashMap<>(datasetDimMemMap.size());

        for (Map.Entry<Long, Map<String, Set<String>>> entry : datasetDimMemMap.entrySet()) {

            //实体数据ID
            long datasetId = entry.getKey();
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);

            // Key order: the four row dimensions first, then the dataset's own dimensions in list
            // order, leaving out preset ones except the internal company.
            List<String> dimNumbers = new LinkedList<>();
            dimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
            dimNumbers.add(SysDimensionEnum.Entity.getNumber());
            dimNumbers.add(SysDimensionEnum.Account.getNumber());
            dimNumbers.add(SysDimensionEnum.Metric.getNumber());

            // 排除预置维度（往来单位除外）
            for (Dimension dimension : dimensionList) {
                if (dimension.isPreset() && !SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                    continue;
                }
                dimNumbers.add(dimension.getNumber());
            }

            Map<String,Set<String>> dimMemberMap = entry.getValue();
            // One query per dataset, using that dataset's member sets; the result can include
            // combinations of members that belong to no single row.
            QueryRequest queryRequest = new QueryRequest(adjustBill.getModel().getId(), datasetId, dimMemberMap);
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);

            for (BGCell bgCell : bgCells) {

                Map<String, String> memberMap = bgCell.getMemberMap();

                for (String dimNumber : dimNumbers) {

                    // A dimension missing from the cell's member map appends the text null, and a
                    // key with it matches no row.
                    dims.append(dimNumber).append("@").append(memberMap.get(dimNumber)).append("!!");
                }

                // Drops the trailing "!!" so the key ends the same way the row keys do; the four
                // fixed dimensions keep the builder longer than two characters.
                String dimStr = dims.substring(0, dims.length() - 2);
                // A cell whose key repeats in a later dataset overwrites the earlier value in
                // olapData.
                olapData.put(dimStr, bgCell.getValue());
                dims.setLength(0);
            }
        }

        return olapData;
    }

    /**
     * 设置行基础预算值
     */
    private void setRowBudgetData(Map<String, Object> olapData, Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetDataMap) {

        for (Map.Entry<String, Object> entry : olapData.entrySet()) {

            String rowDims = entry.getKey();
            Object olapValue = entry.getValue();

            // Cells whose key matches no row, and cells with a null value, are skipped.
            if (!rowBudgetDataMap.containsKey(rowDims) || olapValue == null) {
                continue;
            }

            // 查询多行数据集合，key:行号，value：基础预算数据
            List<Pair<Integer, BigDecimal>> rowValueList = rowBudgetDataMap.get(rowDims);
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                // A Long or BigDecimal value is added to every pair under the key; a value of any
                // other type leaves the pairs unchanged.
                if (olapValue instanceof Long) {
                    rowValue.setValue(rowValue.getValue().add(new BigDecimal((long)olapValue)));
                } else if (olapValue instanceof BigDecimal) {
                    rowValue.setValue(rowValue.getValue().add((BigDecimal) olapValue));
                }
            }
        }
    }

    /**
     * 获取相同行维度数据
     */
    private Map<String, List<AdjustBillDetail>> getSameDimRowDataMap(List<AdjustBillDetail> billDetailList) {

        // LinkedHashMap keeps groups in the order of their first row, and each list keeps row
        // order, so rowList.get(0) in the save methods is the group's earliest row.
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = new LinkedHashMap<>(billDetailList.size());
        StringBuilder rowDimMembers = new StringBuilder();

        for (AdjustBillDetail billDetail : billDetailList) {

            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            String icNumber = billDetail.getIc() == null ? "ICNone" : billDetail.getIc().getNumber();

            // This key always includes the internal company pair, with ICNone when the row has
            // none, whether or not the dataset has that dimension; it is used only for grouping
            // and is never matched against OLAP keys.
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber)
                    .append("!!").append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber)
                    .append("!!").append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber)
                    .append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber)
                    .append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);

            List<CustomDim> customDimList = billDetail.getCustomDimList();

            for (CustomDim customDim : customDimList) {

                rowDimMembers.append("!!").append(customDim.getDimNumber()).append("@").append(customDim.getMemberNumber());
            }

            List<AdjustBillDetail> rowDataList = sameDimRowDataMap.computeIfAbsent(rowDimMembers.toString(), v -> new ArrayList<>(16));
            rowDataList.add(billDetail);

            rowDimMembers.setLength(0);
        }

        return sameDimRowDataMap;
    }

    private List<Map<String, String>> getMembers(AdjustBill adjustBill) {

        Long modelId = adjustBill.getModel().getId();
        String billType = adjustBill.getBillType();
        // Uses the display audit trail, the same one setMemberWithBillHead uses for reading.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, billType, ModelUtil.isEbOrBgModel(modelId));
        String dataTypeNumber = adjustBill.getDataType().getNumber();
        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        String versionNumber = adjustBill.getVersion().getNumber();
        String currencyNumber = adjustBill.getCurrency().getNumber();

        List<Map<String, String>> dimList = new ArrayList<>(16);
        List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();

        // One map per bill row; rows that share members are not merged here.
        for (AdjustBillDetail billDetail : adjustBillDetailList) {

            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();

            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            // The internal company entry is left out when the row has none, rather than being set
            // to ICNone as in the save methods.
            if (billDetail.getIc() != null) {
                dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), billDetail.getIc().getNumber());
            }

            //自定义维度
            List<CustomDim> customDimList = billDetail.getCustomDimList();
            for (CustomDim customDim : customDimList) {

                dimMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
            }

            dimList.add(dimMap);
        }

        return dimList;
    }
}
