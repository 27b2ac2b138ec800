/*
 * Queries general-ledger balance data in parallel and turns it into middle-table rows.
 * doQueryGLDataAndAssembly uses getThreadSizeAndSplitOrgs and splitArr to cut each query param's
 * org ids into chunks of splitSize. It submits one pool task per chunk, and each task calls the
 * remote balance service through invokeGLService and appends the assembled rows to a shared
 * Vector. After waiting on every future, it raises the first collected error or returns the
 * combined rows. The single instance is shared, and getInstance resets its splitSize from
 * GlobalVar on every call.
 */
package kd.epm.eb.business.dataGather.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

public final  class SyncLoadDataForGlService {

    //公共日志
    private static final Log LOG = LogFactory.getLog(DataGatherGLDATAQueryService.class);

    /**
     * The holder class creates the instance the first time InnerClass is touched, which relies on
     * JVM class-initialization rules.
     */
    private static class InnerClass {
        private static SyncLoadDataForGlService instance = new SyncLoadDataForGlService();
    }

    /**
     * This overwrites splitSize on the shared instance before returning it, so the latest caller's
     * global value applies to every user of the instance.
     */
    public static SyncLoadDataForGlService getInstance() {
        InnerClass.instance.splitSize = GlobalVar.splitSize.get();
        return InnerClass.instance;
    }
    private SyncLoadDataForGlService() {};

    /**
     * Chunk length used by splitArr; a zero value makes len / splitSize throw ArithmeticException.
     */
    private Integer splitSize = GlobalVar.splitSize.get();
    /**
     *查询总账科目数据, 并转为中间表行数据
     * @param excuteSchemeInfo
     * @param collectSchemeInfo
     * @param balanceQueryParams
     * @param tableAccounts
     * @return
     */
    protected List<DataGatherMiddleTable> doQueryGLDataAndAssembly(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, List<BalanceQueryParam> balanceQueryParams, Map<Long, String> tableAccounts, DataGatherHandCallParam param) {
        // Returns null rather than an empty list when there is nothing to query, so callers must
        // handle null.
        if(balanceQueryParams == null || balanceQueryParams.size() == 0){
            return null;
        }
        // Maps each param to its org id chunks, in the order the params were given.
        Map<BalanceQueryParam, List<long[]>> loopData    = new LinkedHashMap<>(balanceQueryParams.size() * 2);
        // threadSize only sizes the futures list; params without a period or without org ids get
        // no loopData entry.
        int threadSize                      = getThreadSizeAndSplitOrgs(balanceQueryParams, loopData);                              //获取查询的总线程大小, 并赋值loopData
        List<Future<Void>> futures          = Lists.newArrayListWithExpectedSize(threadSize);                                       //线程集合, 阻塞, 得到结果
        // Vector and a synchronized set are used because pool tasks add to these collections
        // concurrently.
        final Vector  <DataGatherMiddleTable>   glDataTableDatas = new Vector<>(DataGatherCommon.initSize);                          //总账科目转换后的中间表数据集合
        final   Set<String> errInfos        = Collections.synchronizedSet(new HashSet<>(DataGatherCommon.initSize));                                             //错误信息集合


        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            List<long[]> orgIdChunks = loopData.get(balanceQueryParam);
            // Params skipped by getThreadSizeAndSplitOrgs are not queried at all.
            if (orgIdChunks == null) {
                continue;
            }
            for (long[] orgIdChunk : orgIdChunks) {
                // Each chunk needs its own copy because setOrgIds mutates the param; sharing one
                // object would let concurrent tasks overwrite each other's org ids.
                BalanceQueryParam deepCopyParam = ObjectSerialUtil.deepCopy(balanceQueryParam);
                deepCopyParam.setOrgIds(orgIdChunk);
                Future<Void> future  = EpmThreadPools.CommPools.submit(() -> {
                    try {
                        List<DataGatherMiddleTable> middleTables = invokeGLService(excuteSchemeInfo, collectSchemeInfo,
                                tableAccounts, param, deepCopyParam);
                        if (middleTables!=null && middleTables.size()>0) {
                            glDataTableDatas.addAll(middleTables);
                        }
                    } catch (Exception e1) {
                        // A task's exception is recorded instead of rethrown, so its future
                        // completes normally and the other chunks keep running.
                        LOG.info("DataGather: doQueryGLDataAndAssembly_error!", e1);
                        errInfos.add(e1.getMessage() + e1.getCause() + e1.getStackTrace());
                    }
                    return null;
                });
                futures.add(future);
            }
        }

        //等待获取结果
        for (Future<Void> future : futures) {
            try {
                // Results are awaited in submission order; an interrupted or failed get aborts at
                // once without waiting for the remaining tasks.
                future.get();
            } catch (Exception e) {
                LOG.info("DataGather: doQueryGLDataAndAssembly_interrupted!", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        if (errInfos.size() > 0) {
            // Only one recorded error is reported, and since the set is hash-based, which one is
            // not defined.
            throw new KDBizException(errInfos.iterator().next());
        }
        // Row order across chunks follows task completion order, not org order.
        return glDataTableDatas;
    }

    /**
     * 获取查询的总线程大小, 并赋值loopData
     * @param balanceQueryParams
     * @param loopData
     * @return
     */
    private int getThreadSizeAndSplitOrgs(List<BalanceQueryParam> balanceQueryParams, Map<BalanceQueryParam, List<long[]>> loopData) {
        // Example: two params with 5 and 3 org ids at splitSize 2 yield 3 + 2 = 5 chunks, so
        // threadSize is 5.
        int threadSize = 0;
        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            Long periodId = balanceQueryParam.getPeriodId();
            if(IDUtils.isNull(periodId)){
                continue;
            }

            long[] orgIds = balanceQueryParam.getOrgIds();
            if (orgIds == null || orgIds.length == 0) {
                continue;
            }
            List<long[]> splitArr = splitArr(orgIds);

            loopData.put(balanceQueryParam, splitArr);
            threadSize += splitArr.size();
        }
        return threadSize;
    }

    /**
     * 调用总账取数接口, 并且生成中间表对应数据
     * @param excuteSchemeInfo
     * @param collectSchemeInfo
     * @param tableAccounts
     * @param param
     * @param deepCopyParam
     * @return
     */
    private List<DataGatherMiddleTable> invokeGLService(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, Map<Long, String> tableAccounts, DataGatherHandCallParam param, BalanceQueryParam deepCopyParam) {
        long periodId = deepCopyParam.getPeriodId();
        // The period label is only used in the log lines below.
        String logEbPeriod = collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(periodId);

        DataGatherCommon.doLogWithTime(0, "invokeGLService: " + logEbPeriod, LOG);

        List<Map<String, Object>> gldatas = null;
        try {
            // The param's string form is sent to the fi/gl BalanceService getBalance call, and a
            // non-null result is parsed as a JSON array of maps. A null result leaves gldatas
            // null, and that null is still passed to assemblyData.
            String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{deepCopyParam.toString()});
            if (result != null) {
                gldatas = JSONUtils.cast(result, List.class);
            }
        } catch (KDBizException | IOException e) {
            DataGatherCommon.doLogWithTime(0, "invokeGLService err: " + e.getMessage(), LOG);
            throw new KDBizException( StringUtils.join(new String[]{ ResManager.loadKDString( "同步总账科目余额表数据失败，请稍后再试。","DataGatherGLDATAQueryService_1"  ,"epm-eb-business"
                    , new Object[0]),e.getMessage() }));

        }

        DataGatherCommon.doLogWithTime(0, "invokeGLService: " + logEbPeriod + " GlDataCounts:" + ((gldatas == null) ? "null" : (gldatas.size() + "")), LOG);

        //生成中间表数据
        List<DataGatherMiddleTable> assemblyData = DataGatherGLMiddleTableService.getInstance().assemblyData(excuteSchemeInfo, collectSchemeInfo, gldatas, tableAccounts, deepCopyParam, param);
        return assemblyData;
    }

    /**
     * Splits the ids, keeping their order, into chunks of at most splitSize. Example: 5 ids at
     * splitSize 2 give optimalSize 5/2 = 2, raised to 3 by the remainder, and produce chunks
     * [a,b], [c,d], [e].
     */
    private List<long[]> splitArr(long[] orgIds) {
        if(orgIds == null || orgIds.length == 0){
            return new ArrayList<>(0);
        }
        int len = orgIds.length;
        int optimalSize = len / splitSize;
        optimalSize = (len%splitSize == 0) ? optimalSize : (optimalSize + 1);
        // The capacities are sizing hints only and do not limit the result.
        List<long[]> results = new ArrayList<>(optimalSize * 2 + 1);

        int subArrInitLen = splitSize *2 + 1;
        int i = 0;
        List<Long> tmpList = new ArrayList<>(subArrInitLen);
        while (i < len) {
            Long next = orgIds[i++];
            tmpList.add(next);

            // A chunk is flushed when it is full or when the last id has been read, so the final
            // chunk may be shorter.
            if (tmpList.size() == splitSize || i >= len) {
                long[] chunk = new long[tmpList.size()];
                int idx = 0;
                for (long tmpTransId : tmpList) {
                    chunk[idx++] = tmpTransId;
                }

                results.add(chunk);
                // The buffer is cleared and reused for the next chunk.
                tmpList.clear();
            }
        }

        return results;
    }
}
