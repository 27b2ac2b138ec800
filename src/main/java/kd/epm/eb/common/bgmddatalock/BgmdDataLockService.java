/*
 * Adapts the checker from DataLockService to the IBgmdDataLockCache interface, keeping only the
 * locked flag of each check result. One shared instance is exposed through getInstance().
 */
package kd.epm.eb.common.bgmddatalock;

import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;

/**
 * 数据锁定范围：业务模型下各锁定方案（bgmd_datalockcase）锁定的维度成员
 */
public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    /**
     * The lock schemes are read when the checker is built here, so every later call on the
     * returned cache reuses that snapshot rather than reading them again.
     */
    public IBgmdDataLockCache getDataLockCache(long modelId, long bizModelId) {
        IDataLockChecker checker = DataLockService.getInstance().getCheckerByBizModel(modelId, bizModelId);
        return memberRange -> checker.check(memberRange).isLocked();
    }
}
