/*
 * Manages formula schemes of entity eb_rpa_inte_formula_sche, which are scoped to a model and an
 * RPA integration. It covers creating a default scheme under a distributed lock, finding the
 * default, checking that numbers and names are unique, clearing default flags, copying the default
 * scheme with its mappings, and deleting schemes. Copying and deleting cascade into RpaFormulaDao.
 * Two notions of "default" coexist: the isdefault flag set to "1", used by getDefaultScheme and
 * copyDefault, and the number "Default", used by createDefault and getDefaultNumberScheme.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

/**
 * RPA公式方案
 */
public class RpaFormulaSchemeDao  {

	private static final String ENTITY_NAME = "eb_rpa_inte_formula_sche";

	private static final String DEFAULT_NUMBER = "Default";
	
	private static class InnerClass {
    	private static final RpaFormulaSchemeDao instance = new RpaFormulaSchemeDao();
    }

	public static RpaFormulaSchemeDao getInstance() {
		return InnerClass.instance;
	}
	
	private RpaFormulaSchemeDao() {
	}
	
	/**
	 * The lock key is built from modelId and rpaInteId, so only calls for the same pair wait on
	 * each other. If the lock is not obtained within 5000 ms, the method returns without creating
	 * anything. Inside the lock, two concurrent calls cannot both pass the existence check and
	 * both save.
	 */
	public void createDefault(long modelId, long rpaInteId) {
		// 用浅度分布式锁
		DLock dLock = DLock.create("bgmd/rpa/formula/scheme/" + modelId + "/" + rpaInteId);
		dLock.fastMode();
		boolean lockFlag = dLock.tryLock(5_000L);
		if (!lockFlag) {
			return;
		}
		
		try {
			// A null id means no row is excluded, so any scheme numbered Default under this pair
			// counts as existing.
			if(existsNumber(modelId, rpaInteId, null, DEFAULT_NUMBER)) {
				return;
			}

			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
			dynamicObject.set("model", modelId);
			dynamicObject.set("rpainte", rpaInteId);
			dynamicObject.set("number", DEFAULT_NUMBER);
			dynamicObject.set("name", ResManager.getLocaleString("默认公式方案", "RpaService_1", "epm-eb-business"));
			dynamicObject.set("isdefault", "1");
			dynamicObject.set("creater", RequestContext.get().getCurrUserId());
			dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
			SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
		} finally {
			// Runs on every exit, including the early return when the Default scheme already
			// exists.
			dLock.unlock();
		}
	}

	/**
	 * Finds the scheme by its isdefault flag. This can differ from getDefaultNumberScheme once
	 * updateIsNotDefault has moved the flag to another scheme.
	 */
	public DynamicObject getDefaultScheme(long modelId, long rpaInteId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", rpaInteId);
		qFilter.and("isdefault", "=", "1");
		return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, new QFilter[] {qFilter});
	}
	
	public DynamicObject getDefaultNumberScheme(long modelId, long rpaInteId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", rpaInteId);
		qFilter.and("number", "=", DEFAULT_NUMBER);
		return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, new QFilter[] {qFilter});
	}
	
	/**
	 * When id is not empty, that row is excluded, so a scheme being edited does not clash with its
	 * own number. With a null id, as during creation, every scheme of the pair is checked.
	 */
	public boolean existsNumber(long modelId, long rpaInteId, Long id, String number) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", rpaInteId);
		qFilter.and("number", "=", number);
		if (IDUtils.isNotEmptyLong(id)) {
			qFilter.and(new QFilter("id", "!=", id));
		}
		return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[] {qFilter});
	}
	
	public boolean existsName(long modelId, long rpaInteId, Long id, String name) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", rpaInteId);
		qFilter.and("name", "=", name);
		if (IDUtils.isNotEmptyLong(id)) {
			qFilter.and(new QFilter("id", "!=", id));
		}
		return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[] {qFilter});
	}

	public DynamicObject load(Long id) {
		return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
	}

	/**
	 * Sets fisdefault to '0' through direct SQL on every scheme of the pair except id. The row id
	 * itself is not changed, so its own flag must be set elsewhere.
	 */
	public void updateIsNotDefault(long modelId, long rpaInteId, Long id) {
	    DB.update(BgBaseConstant.epm, "update t_eb_rpa_formula_scheme set fisdefault = '0' where fmodelid = ? and frpainteid = ? and fid != ?"
	            , new Object[]{modelId, rpaInteId, id});
	}

	/**
	 * Clones the default scheme of oldRpaInteId under newRpaInteId, then copies its formula
	 * mappings. The scheme is saved first and its new id is passed on, so the copied
	 * mappings point at the clone.
	 */
	public void copyDefault(Long modelId, Long oldRpaInteId, Long newRpaInteId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", oldRpaInteId);
		qFilter.and("isdefault", "=", "1");
		DynamicObject oldDyn = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,  qFilter.toArray());
		DynamicObject newDyn = cloneDyn(oldDyn);
		newDyn.set("id", GlobalIdUtil.genGlobalLongId());
		// Number, name, model and isdefault come from the clone unchanged; only the id and the
		// integration reference are replaced.
		newDyn.set("rpainte",newRpaInteId );
		newDyn.set("rpainte_id",newRpaInteId );

		SaveServiceHelper.save(new DynamicObject[] {newDyn});

		RpaFormulaDao.getInstance().copy(modelId, oldRpaInteId,
				newRpaInteId, oldDyn.getLong("id"), newDyn.getLong("id"));
	}

	public DynamicObject cloneDyn(DynamicObject oldDyb) {
		CloneUtils cloneUtils = new CloneUtils(true, true);
		return
				(DynamicObject) cloneUtils.clone(oldDyb);
	}

	/**
	 * Collects the ids of all schemes belonging to the given integrations, deletes those schemes,
	 * then deletes their formula mappings through RpaFormulaDao.delete. If nothing matches, both
	 * deletes receive an empty list.
	 */
	public void delete(List<Long> rpaInteIds) {
		List<Long> ids = new ArrayList<>(8);
		// try-with-resources closes the DataSet after iteration.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_rpa_inte_formula_sche", "id", new QFilter[] {new QFilter("rpainte", "in", rpaInteIds)}, "")) {
			for (Row row : ds) {
				ids.add(row.getLong("id"));
			}
		}
		DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_rpa_inte_formula_sche"), ids.toArray());
		RpaFormulaDao.getInstance().delete(ids);
	}
}
