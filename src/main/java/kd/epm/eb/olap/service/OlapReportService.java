package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.olap.service.request.FloatQueryRequest;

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
            IModelCacheHelper cacheHelper = modelCacheHelper == null ? ModelCacheContext.getOrCreate(request.getModelId()) : modelCacheHelper;
            Set<String> dimensions = new HashSet<>(Arrays.asList(cacheHelper.getDimensionNums(request.getDatasetId())));
            SelectCommandInfo info = new SelectCommandInfo();
            info.getMeasures().add(FacTabFieldDefEnum.FIELD_MONEY.getField());
            info.getDimensions().addAll(request.getFloatDims());
            request.getMemberInfo().forEach((dim, members) -> {
                if (dimensions.contains(dim)) {
                    info.addFilter(dim, members.toArray(new String[0]));
                }
            });
            FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
            if (fixedDim != null) {
                for (int i = 0; i < fixedDim.getDimNumbers().size(); i++) {
                    Set<String> members = new LinkedHashSet<>(16);
                    for (List<String> fixedMembers : fixedDim.getMemberNumbers()) {
                        members.add(fixedMembers.get(i));
                    }
                    info.addFilter(fixedDim.getDimNumbers().get(i), members.toArray(new String[0]));
                }
            }
            FloatRows floatRows = new FloatRows();
            Map<String, Object> data = EbOlapServiceHelper.queryData(info, cacheHelper.getModelobj().getNumber());
            for (String key : data.keySet()) {
                if (option.getFloatRowCnt() > 0 && floatRows.getFloatRows().size() >= option.getFloatRowCnt()) {
                    if (option.isDataOverLimitThrowErr()) {
                        throw new KDBizException(ResManager.loadResFormat("浮动行数超过上限%1。", "OlapReportService_0", "epm-eb-olap", option.getFloatRowCnt()));
                    }
                    break;
                }
                floatRows.getFloatRows().add(new FloatRows.FloatRow(Arrays.asList(key.split(EbOlapServiceHelper.OLAPDATASEPARATION, -1))));
            }
            log.info("float query " + request.getNumber() + ": " + floatRows.getFloatRows().size() + " rows");
            result.add(floatRows);
        }
        return result;
    }
}
