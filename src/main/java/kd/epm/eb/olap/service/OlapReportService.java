/*
 * Finds, for each float query request, the distinct combinations of floating-dimension members
 * that have data. Each request's range is built in dataset dimension order from its member info,
 * and fixed dimensions then overwrite their entries. OlapCommService.queryList reads the matching
 * cells, and the float dimension values of each cell become one row, capped by the option's row
 * limit.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 报表取数服务
 */
public class OlapReportService {

    private static final Log log = LogFactory.getLog(OlapReportService.class);

    private static final OlapReportService instance = new OlapReportService();

    public static OlapReportService getInstance() {
        return instance;
    }

    /**
     * 每个请求一组浮动行：在请求的成员范围内（固定维度取其各列的成员）有数的浮动维度成员组合。
     * 体系缓存为空时按请求的体系取。
     */
    public List<FloatRows> getFloatMember(IModelCacheHelper modelCacheHelper, List<FloatQueryRequest> requests, OlapFloatOption option) {
        List<FloatRows> result = new ArrayList<>(requests.size());
        for (FloatQueryRequest request : requests) {
            // A passed cache serves every request; otherwise each request uses its own model's
            // cache.
            IModelCacheHelper cacheHelper = modelCacheHelper == null ? ModelCacheContext.getOrCreate(request.getModelId()) : modelCacheHelper;
            Map<String, Set<String>> dimMemberMap = new LinkedHashMap<>(16);
            // Only dataset dimensions present in the member info are kept, in dataset order; other
            // dimensions get no entry.
            for (String dimension : cacheHelper.getDimensionNums(request.getDatasetId())) {
                if (request.getMemberInfo().containsKey(dimension)) {
                    dimMemberMap.put(dimension, request.getMemberInfo().get(dimension));
                }
            }
            FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
            if (fixedDim != null) {
                // Each fixed dimension collects its member from every fixed column. For example,
                // dims [Account, Entity] with columns [[A1,E1],[A2,E2]] give Account {A1,A2} and
                // Entity {E1,E2}, replacing any member info for those dimensions.
                for (int i = 0; i < fixedDim.getDimNumbers().size(); i++) {
                    Set<String> members = new LinkedHashSet<>(16);
                    for (List<String> fixedMembers : fixedDim.getMemberNumbers()) {
                        members.add(fixedMembers.get(i));
                    }
                    dimMemberMap.put(fixedDim.getDimNumbers().get(i), members);
                }
            }
            // A set of lists drops repeated combinations and keeps first-seen order; a float
            // dimension missing from a cell contributes null.
            Set<List<String>> rows = new LinkedHashSet<>(16);
            for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(request.getModelId(), request.getDatasetId(), dimMemberMap))) {
                List<String> colItems = new ArrayList<>(request.getFloatDims().size());
                request.getFloatDims().forEach(dim -> colItems.add(cell.getMemberMap().get(dim)));
                rows.add(colItems);
            }
            // A limit of zero or less means no limit; above the limit, the request fails only when
            // the option asks for an error.
            if (option.getFloatRowCnt() > 0 && rows.size() > option.getFloatRowCnt() && option.isDataOverLimitThrowErr()) {
                throw new KDBizException(ResManager.loadResFormat("浮动行数超过上限%1。", "OlapReportService_0", "epm-eb-olap", option.getFloatRowCnt()));
            }
            FloatRows floatRows = new FloatRows();
            for (List<String> row : rows) {
                // Otherwise rows beyond the limit are dropped: with a limit of 100 and 150 rows,
                // the first 100 are kept.
                if (option.getFloatRowCnt() > 0 && floatRows.getFloatRows().size() >= option.getFloatRowCnt()) {
                    break;
                }
                floatRows.getFloatRows().add(new FloatRows.FloatRow(row));
            }
            log.info("float query " + request.getNumber() + ": " + floatRows.getFloatRows().size() + " rows");
            result.add(floatRows);
        }
        return result;
    }
}
