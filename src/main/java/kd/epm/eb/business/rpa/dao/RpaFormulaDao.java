/*
 * Reads, saves, copies and deletes formula-mapping rows of entity eb_rpa_inte_formula, each tied
 * to a model, an RPA integration and a formula scheme, and optionally to a template. Callers get
 * the single instance through getInstance. save applies inserts, updates and deletes from
 * RpaFormula objects in one transaction, with packageDynamicObject turning each RpaFormula into a
 * row. copy duplicates every row of one integration and scheme pair under new ids;
 * RpaFormulaSchemeDao.copyDefault calls it after saving the cloned scheme. delete removes mappings
 * by scheme id and is called by RpaFormulaSchemeDao.delete.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaFormula;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * RPA公式映射
 */
public class RpaFormulaDao {

	private static final Log log = LogFactory.getLog(RpaFormulaDao.class);

	private static final String ENTITY_NAME = "eb_rpa_inte_formula";
	
	/**
	 * Holder class: the JVM initialises InnerClass only on the first getInstance call, so exactly
	 * one instance is created lazily without explicit locking.
	 */
	private static class InnerClass {
    	private static final RpaFormulaDao instance = new RpaFormulaDao();
    }

	public static RpaFormulaDao getInstance() {
		return InnerClass.instance;
	}
	
	private RpaFormulaDao() {
	}
	
	/**
	 * The template condition is added only when IDUtils.isNotEmptyLong accepts templateId;
	 * otherwise rows of every template under the scheme are returned. Results are ordered by id.
	 */
	public DynamicObject[] load(long modelId, long rpaInteId, long templateId, long formulaSchemeId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", rpaInteId);
		qFilter.and("formulascheme", "=", formulaSchemeId);
		if(IDUtils.isNotEmptyLong(templateId)) {
			qFilter.and("template", "=", templateId);
		}
		return BusinessDataServiceHelper.load(ENTITY_NAME, "id, template, examine, examine.formula, examine.maindimension, jqexamine, jqexamineformula, jqexaminetype", new QFilter[] {qFilter}, "id");
	}
	
	/**
	 * Same filter as the overload above but with no template condition, and it also loads modifier
	 * and modifydate.
	 */
	public DynamicObject[] load(long modelId, long rpaInteId, long formulaSchemeId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", rpaInteId);
		qFilter.and("formulascheme", "=", formulaSchemeId);
		return BusinessDataServiceHelper.load(ENTITY_NAME, "id, template, examine, examine.formula, examine.maindimension, jqexamine, jqexamineformula, jqexaminetype, modifier, modifydate", new QFilter[] {qFilter}, "id");
	}

	/**
	 * Inserts run first, then updates, then deletes. A null or empty list skips its step. Any
	 * failure marks the shared transaction for rollback, so none of the three steps persists.
	 */
	public void save(List<RpaFormula> insertList, List<RpaFormula> updateList, Set<Long> deleteList) {
		//保存数据对象
        try (TXHandle tx = TX.required()) {
            try {
                // 新增
                if (CollectionUtils.isNotEmpty(insertList)) {
                	// One global id per new item, matched by index: with three items, idList[0]
                	// goes to item 0, and so on. The ids are written into the caller's RpaFormula
                	// objects before packaging, because packageDynamicObject copies getId.
                	long[] idList = GlobalIdUtil.genGlobalLongIds(insertList.size());
    				for (int i = 0; i < idList.length; i++) {
    					insertList.get(i).setId(idList[i]);
    				}
    				DynamicObject[] insertObjects = insertList.stream().map(formula -> this.packageDynamicObject(formula)).toArray(DynamicObject[]::new);
    				// Only creater is stamped on inserts; modifier and modifydate are not set
    				// here.
    				long currUserId = RequestContext.get().getCurrUserId();
    				Arrays.stream(insertObjects).forEach(dyObj -> dyObj.set("creater", currUserId));
                    SaveServiceHelper.save(insertObjects);
                }
                // 编辑
                if (CollectionUtils.isNotEmpty(updateList)) {
                    // Each update item must already carry the id of an existing row, because
                    // packageDynamicObject copies it and SaveServiceHelper.update targets that
                    // row.
                    DynamicObject[] objects = updateList.stream().map(formula -> this.packageDynamicObject(formula)).toArray(DynamicObject[]::new);
                    // Updated rows record who changed them and when.
                    long currUserId = RequestContext.get().getCurrUserId();
                    Arrays.stream(objects).forEach(dyObj -> dyObj.set("modifier", currUserId));
                    Arrays.stream(objects).forEach(dyObj -> dyObj.set("modifydate", TimeServiceHelper.now()));
                    SaveServiceHelper.update(objects);
                }
                // 删除
                if (CollectionUtils.isNotEmpty(deleteList)) {
                    DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", deleteList)});
                }
            }catch (Throwable e){
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
	}
	
	/**
	 * Builds a new row from an RpaFormula. Audit fields such as creater, modifier and modifydate
	 * are left for save to fill.
	 */
	private DynamicObject packageDynamicObject(RpaFormula model) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		dynamicObject.set("id", model.getId());
		dynamicObject.set("model", model.getModel());
		dynamicObject.set("rpainte", model.getRpaInteId());
		dynamicObject.set("formulascheme", model.getFormulaScheme());
		dynamicObject.set("template", model.getTemplate());
		dynamicObject.set("examine", model.getExamine());
		dynamicObject.set("jqexamine", model.getJqExamine());
		dynamicObject.set("jqexamineformula", model.getJqExamineFormula());
		dynamicObject.set("jqexaminetype", model.getJqExamineType());
		return dynamicObject;
	}

	/**
	 * Each copied row gets a fresh global id and points at the new integration and scheme. Model,
	 * template and the examine fields are carried over from the source, and creator, modifier and
	 * both dates are reset to the current user and time. All copies are saved in one call.
	 */
	public void copy(long modelId, long rpaInteId, long newRpaInteId, long formulaSchemeId, long newFormulaSchemeId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("rpainte", "=", rpaInteId);
		qFilter.and("formulascheme", "=", formulaSchemeId);
		DynamicObject[] oldDyns = BusinessDataServiceHelper.load(ENTITY_NAME, "id,model,rpainte,formulascheme,template,examine,jqexamine,jqexamineformula,creater,createdate,modifier,modifydate,jqexaminetype", qFilter.toArray());
		// With no source rows the method returns without saving anything.
		if(oldDyns==null || oldDyns.length<=0){
			return;
		}
		List<DynamicObject> saveFormulMapping = new ArrayList<>(oldDyns.length);
		for (DynamicObject oldDyn : oldDyns) {
			DynamicObject formulMapping =
					cloneDyn(oldDyn);
			formulMapping.set("id",
					GlobalIdUtil.genGlobalLongId());
			formulMapping.set("rpainte",
					newRpaInteId);
			// Both the reference property and its _id property are set to the new value.
			formulMapping.set("rpainte_id",
					newRpaInteId);
			formulMapping.set("formulascheme",
					newFormulaSchemeId);
			formulMapping.set("formulascheme_id",
					newFormulaSchemeId);

			formulMapping.set("creater",
					RequestContext.get().getUserId());
			formulMapping.set("createdate",
					TimeServiceHelper.now());
			formulMapping.set("modifier",
					RequestContext.get().getUserId());
			formulMapping.set("modifydate",
					TimeServiceHelper.now());
			saveFormulMapping.add(formulMapping);
		}

		SaveServiceHelper.save(saveFormulMapping.toArray(new DynamicObject[0]));
	}

	/**
	 * Used by copy on each loaded row before that row's id and references are overwritten.
	 */
	public DynamicObject cloneDyn(DynamicObject oldDyb) {
		CloneUtils cloneUtils = new CloneUtils(true, true);
		return
				(DynamicObject) cloneUtils.clone(oldDyb);
	}

	/**
	 * Removes every mapping whose formula scheme is in the given list.
	 */
	public void delete(List<Long> formulaSchemeIds) {
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("formulascheme", "in", formulaSchemeIds)});
	}

}
