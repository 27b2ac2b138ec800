/*
 * Reads and writes the cells of a dataset's cube. Both paths first resolve the dataset through the
 * model cache, failing when it is missing, and turn it into a cube number. save filters the
 * request cells by write permission and data lock, reads the current values once over the union of
 * the kept members, writes every kept cell through one writer, and reports which cells changed.
 * select converts raw rows into cells using the dimension order of the range map it receives.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.bgmddatalock.domain.DataLockCheckResult;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 数据集立方的单元格查询与保存
 */
public class OlapCommService {

    private static final Log log = LogFactory.getLog(OlapCommService.class);
    /**
     * Shared, eagerly created instance; the class holds no instance state.
     */
    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    /**
     * 各维度成员组合范围内有值的单元格
     */
    public List<BGCell> queryList(QueryRequest request) {
        String cube = ShrekOlapUtils.getCubeNumber(getDataset(request.getModelId(), request.getDatasetId()));
        return select(cube, request.getDimMemberMap());
    }

    /**
     * 写入单元格（增量时加到原值上），返回值有变化的单元格及其新值。
     * 校验权限时，无写权限的成员报错；被锁定的单元格按选项报错或跳过。
     */
    public List<BGCell> save(SaveRequest request, OlapWriteOption option) {
        Long modelId = request.getModelId();
        Long datasetId = request.getDatasetId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataset = getDataset(modelId, datasetId);
        String cube = ShrekOlapUtils.getCubeNumber(dataset);
        List<String> dims = dataset.getDimensionList();
        // The context is used only for logging and may be null.
        SaveDataContext context = OlapContext.takeSaveDataContext();
        log.info("olap save cube=" + cube + ", event=" + (context == null ? null : context.getEvent()));

        IDataLockChecker checker = DataLockService.getInstance().getChecker(modelId, datasetId);
        // Write-permitted members per dimension, fetched once per save and reused for every cell.
        // computeIfAbsent does not store a null result, so a null set is fetched again for each
        // cell.
        Map<String, Set<String>> permMembers = new HashMap<>(16);
        List<BGCell> cells = new ArrayList<>(request.getCells().size());
        // Union of members per dimension over the kept cells, in insertion order; it lets one
        // query read all old values.
        Map<String, Set<String>> range = new LinkedHashMap<>(dims.size());
        for (BGCell cell : request.getCells()) {
            Map<String, Set<String>> cellRange = new HashMap<>(dims.size());
            for (String dim : dims) {
                String number = cell.getMemberMap().get(dim);
                // A one-member range per dimension lets the lock checker test exactly this cell.
                cellRange.put(dim, java.util.Collections.singleton(number));
                if (option.isValidPerm()) {
                    Set<String> perm = permMembers.computeIfAbsent(dim, d -> DimMembPermHelper.getPermMembNumbers(UserUtils.getUserId(),
                            d, modelId, dataset.getBusModelId(), modelCache.getViewByBusModelAndDimNumber(dataset.getBusModelId(), d),
                            DimMembPermType.WRITE, true));
                    // A null permission set imposes no restriction.
                    if (perm != null && !perm.contains(number)) {
                        throw new KDBizException(ResManager.loadKDString("没有%1$s维度的成员%2$s的数据权限。", "OlapCommService_0", "epm-eb-olap", dim, number));
                    }
                }
            }
            DataLockCheckResult lock = checker.check(cellRange);
            if (lock != null && lock.isLocked()) {
                if (option.isDataLockThrowErr()) {
                    throw new KDBizException(ResManager.loadKDString("单元格%1$s的数据已被锁定。", "OlapCommService_1", "epm-eb-olap", cell.getMemberMap()));
                }
                // A skipped locked cell is left out of the range, the write and the result.
                continue;
            }
            cells.add(cell);
            cellRange.forEach((dim, numbers) -> range.computeIfAbsent(dim, d -> new LinkedHashSet<>()).addAll(numbers));
        }
        // When every cell is skipped, nothing is queried and no writer is opened.
        if (cells.isEmpty()) {
            return new ArrayList<>();
        }

        Map<Map<String, String>, BigDecimal> oldValues = new HashMap<>(cells.size());
        // The union range is a cross product: cells (A1,E1) and (A2,E2) give {A1,A2}×{E1,E2}, so
        // up to four rows come back, but only the keys of written cells are looked up later.
        for (BGCell old : select(cube, range)) {
            oldValues.put(old.getMemberMap(), ConvertUtils.toDecimal(old.getValue()));
        }
        List<BGCell> changed = new ArrayList<>(cells.size());
        // Try-with-resources closes the writer even when adding a cell throws.
        try (IShrekSave writer = ShrekOlapUtils.openWriter(cube, dims, option.isIncrement(), null)) {
            for (BGCell cell : cells) {
                // Member numbers follow the dataset's dimension order, which is the order the
                // writer was opened with. memberMap finds old values by map equality, independent
                // of order.
                String[] metas = new String[dims.size()];
                Map<String, String> memberMap = new HashMap<>(dims.size());
                for (int i = 0; i < dims.size(); i++) {
                    metas[i] = cell.getMemberMap().get(dims.get(i));
                    memberMap.put(dims.get(i), metas[i]);
                }
                BigDecimal old = oldValues.get(memberMap);
                BigDecimal value = ConvertUtils.toDecimal(cell.getValue());
                writer.add(metas, value);
                // Expected new value. In increment mode, an old value of 100 plus 20 gives 120,
                // and a null amount leaves 100. Otherwise, or when there is no old value, it is
                // the written value itself.
                BigDecimal now = option.isIncrement() && old != null ? (value == null ? old : old.add(value)) : value;
                // compareTo ignores scale, so 1.0 to 1.00 counts as no change; null to a value, or
                // a value to null, counts as a change.
                if (old == null ? now != null : now == null || old.compareTo(now) != 0) {
                    // Recording the new value means a repeated cell later in the request compares
                    // against, and in increment mode adds to, this result.
                    oldValues.put(memberMap, now);
                    changed.add(new BGCell(memberMap, now));
                }
            }
        }
        return changed;
    }

    private static Dataset getDataset(Long modelId, Long datasetId) {
        Dataset dataset = ModelCacheContext.getOrCreate(modelId).getDataSet(datasetId);
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("%1$s数据集不存在。", "OlapCommService_2", "epm-eb-olap", datasetId));
        }
        return dataset;
    }

    private static List<BGCell> select(String cube, Map<String, Set<String>> dimMemberMap) {
        // BGCells.of receives the dimensions in the map's key order, so passing a LinkedHashMap,
        // as save does, fixes that order.
        List<String> dims = new ArrayList<>(dimMemberMap.keySet());
        List<BGCell> cells = new ArrayList<>();
        for (Object[] row : ShrekOlapUtils.select(cube, dimMemberMap)) {
            cells.add(BGCells.of(row, dims));
        }
        return cells;
    }
}
