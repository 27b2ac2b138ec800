/*
 * Validates budget adjustment bills on submit or on an explicit adjustment check. Each bill line
 * is checked against the model's rules and against balances returned by the budget control query.
 * The single-form entry points, IsAdjustment for year-and-period models and bgmIsAdjustment for
 * budget-period models, work as follows: they turn the entry grid into CompareDataPojo lines,
 * reject lines whose adjusted amount is negative or beyond the limit balance, then build dimension
 * maps, query balances per period granularity and open the check page for any balance that the
 * adjustment would exceed. The batch entry points do the same per bill and write the error text
 * into each info object's errorInfo instead of throwing. The thread-local flag and value maps
 * carry state from each caller to queryBalanceBytype, so they must be set before every query.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.DynamicInfoCollection.InfoObject;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整单提交及调整检查校验
 * */
public class CheckAdjustment {

	private static final Log log = LogFactory.getLog(CheckAdjustment.class);

	/**
	 * Key of the entry grid in the single-form data model; the entry gathering and
	 * dimension-building methods all read their rows from it.
	 */
	private static final String ENTRYENTITY = "entryentity";

	/**
	 * Adjustment values sent with the balance query whenever adjustCheckFlag is true.
	 * queryBalanceBytype reads it at call time, so whoever queries must put the right values in
	 * first. The single-form entry points fill it for the whole form; the per-bill steps of the
	 * batch paths overwrite it bill by bill. This state is kept per thread, so calls running at
	 * the same time do not see each other's values.
	 */
	private static ThreadLocal<Map<String, BigDecimal>> adjustValueMap = ThreadLocal.withInitial(() -> new HashMap<>(16));

	/**
	 * Submit values passed, together with adjustValueMap, to the adjustment check query when
	 * adjustCheckFlag is true. The methods in this class only read it from the current thread.
	 */
	private static ThreadLocal<Map<String, BigDecimal>> submitValueMap = ThreadLocal.withInitial(() -> new HashMap<>(16));

	/**
	 * Per-bill adjustment maps, keyed by bill number, filled by both batch entry points.
	 * bgmQueryBalanceByBill and checkBalanceByEbBatch copy one bill's map into adjustValueMap
	 * right before that bill's query, because queryBalanceBytype reads only adjustValueMap.
	 */
	private static ThreadLocal<Map<String, Map<String, BigDecimal>>> adjustValueMapByBillNumber = ThreadLocal.withInitial(() -> new HashMap<>(16));

	/**
	 * Switches queryBalance, bgmqueryBalance and queryBalanceBytype between a plain balance query
	 * and an adjustment check query. The value one call leaves behind is what the next call on the
	 * same thread sees. Every entry point sets it itself before its first query.
	 */
	private static ThreadLocal<Boolean> adjustCheckFlag = ThreadLocal.withInitial(() -> false);

	/**
	 * Returns true only when the adjustment check page has been opened, and false to let the
	 * caller go on to its next step. It throws KDBizException on the first line whose result is
	 * negative (when negatives are not allowed) or beyond the limit balance. itemClickBar selects
	 * the behaviour: "submit", "adjustcheck" or anything else, and formType picks the tip text.
	 */
	public static boolean IsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view,
			String itemClickBar,String formType,String dataModelFormType) {

		// Read once so that the whole call either logs every checked balance or none.
		boolean isNeedLog = BgControlLogUtils.isNeedLog();

		// 获取所有的单据里的所有行
		List<CompareDataPojo> finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrg(dataModel, customDimsInfoCache);

		// The model id drives every parameter lookup below; the data model's own form type, not
		// formType, selects the negative and limit balance parameters.
		Long modelId=((DynamicObject) dataModel.getValue("model")).getLong("id");

		boolean allowNegative = AdjustHelper.isAllowNegative(modelId, dataModelFormType);

		boolean isLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, dataModelFormType, ModelUtil.isEbOrBgModel(modelId));
		// 判断允许负数
		if (!allowNegative) {
			// Only lines with a non-zero adjustment reach this loop, because
			// getFinalDataByPeriodAndOrg skips zero columns. The row shown is zero based plus one,
			// so grid index 2 is reported as row 3, and the first failing line aborts the whole
			// call.
			for (CompareDataPojo com : finalDataByPeriodAndOrg) {
				if (com.getFinaldata().compareTo(BigDecimal.ZERO) < 0) {
					String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
					String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。",
							"CheckAdjustment_3", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
					throw new KDBizException(Message);
				}
			}
		}
		// 判断是否超出可用结余
		if(isLimitBalance){
			// Runs after the negative check, so a line that fails both reports the negative
			// message. isBeyondLimitBalance comes from the pojo, which was built from the
			// adjlimitbalance and adjbeyond cells.
			for (CompareDataPojo com : finalDataByPeriodAndOrg) {
				if (com.isBeyondLimitBalance()) {
					String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
					String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调减超出可用结余。",
							"CheckAdjustment_20", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
					throw new KDBizException(Message);
				}
			}
		}

		// 查询出有调整值的数据
		List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
		// Since getFinalDataByPeriodAndOrg already drops zero adjustments, this list holds every
		// gathered line here. The filter still guards the adjustment map from zero entries.
		for (CompareDataPojo com : finalDataByPeriodAndOrg) {
			if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
				checkByPeriodAndOrg.add(com);
			}
		}

		// True as soon as one line decreases the budget; only decreases can exceed a balance, so
		// an increase-only bill never needs the check query.
		boolean adjustCheckFlagByEntry = false;
		for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
			if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
				adjustCheckFlagByEntry = true;
				break;
			}
		}
		// 有负值录入，走调整校验，无负值调整的话再判断是否是调整检查按钮
		if (!adjustCheckFlagByEntry && "adjustcheck".equals(itemClickBar)) {
			// Form type "1" and "2" get their own tip; any other form type gets no message but
			// still returns false.
			if("1".equals(formType))
				view.showTipNotification(
						ResManager.loadKDString("调整单调增预算，无需进行检查。", "AdjustCheckPlugin_3", "epm-eb-formplugin"));
			else if("2".equals(formType))
				view.showTipNotification(
						ResManager.loadKDString("调剂单调增预算，无需进行调整检查。", "AdjustCheckPlugin_4", "epm-eb-formplugin"));
			return false;
		}
		// 生成这些数据的调整值map
		adjustValueMap.set(BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType));

		// The flag is cleared so that the first queryBalance builds a plain query over every
		// period column of every line, with no bill number key and no adjustment values.
		// adjustValueMap, set just above, is only sent once the flag turns true.
		adjustCheckFlag.set(false);
		// 调用新控制查询接口，查出了所涉及的所有的结余数据

		Collection<IBudgetBalance> iBudgetBalances = queryBalance(dataModel, customDimsInfoCache);

		// With no balances at all, the method returns false and skips both the check page and the
		// submit reconciliation.
		if (iBudgetBalances != null && !iBudgetBalances.isEmpty()) {

			// Custom dimension descriptors, each with a number and a control key, used by
			// compareAllMember to match balances to lines.
			List<InfoObject> values = customDimsInfoCache.getValues();

			long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");

			// 有调整值且审计轨迹参数要求时，进行调整检查
			if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg)&&
					BudgetAdjustCheckUtils.checkAuditTrailParamRelation(model,formType)) {
				// Switches the next query to check mode: only non-zero adjustment columns, each
				// tagged with billNumber, plus summary rows when the model has custom dimensions,
				// and the adjustment values are sent along.
				adjustCheckFlag.set(true);

				Collection<IBudgetBalance> checkIBudgetBalances = queryBalance(dataModel, customDimsInfoCache);

				Collection<IBudgetBalance> resultIBudgetBalances = new ArrayList<>(checkIBudgetBalances.size());
				// 挑出调整检查超出的结余
				for (IBudgetBalance ibe : checkIBudgetBalances) {
					if (isNeedLog)
						log.info("adjust check balance by eb getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
								+ " controltype = " + ibe.getSetting().getSettingType()
								+ " getBalance() = " + ibe.getBalance()
								+ " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
								+ " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
								+ " getBudget() = " + ibe.getBudget()
								+ " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
					// On submit, a balance whose control setting allows exceeding is ignored, so
					// it cannot block submission. On "adjustcheck" such balances are still shown.
					if(("submit".equals(itemClickBar) && ibe.getSetting().isBeyond()))
						continue;

					if (ibe.getAdjustCheckBeyond()) {
						resultIBudgetBalances.add(ibe);
					}
				}
				if (CollectionUtils.isNotEmpty(resultIBudgetBalances)) {

					// Orders organisations by first appearance in the lines. For example, lines
					// for orgs A, B, A give A→0 and B→1, which the check page receives to sort its
					// rows.
					List<String> orgNumberList = finalDataByPeriodAndOrg.stream().map(CompareDataPojo::getOrgnumber)
							.collect(Collectors.toList());

					orgNumberList = orgNumberList.stream().distinct().collect(Collectors.toList());

					Map<String, Integer> orgNumberSortMap = new HashMap<>(orgNumberList.size());
					for (int i = 0; i < orgNumberList.size(); i++) {
						orgNumberSortMap.put(orgNumberList.get(i), i);
					}
					// Returning true tells the caller the user must review the opened page before
					// anything else happens.
					BudgetAdjustCheckUtils.openAdjustCheckPage(view, resultIBudgetBalances, orgNumberSortMap);
					return true;
				}
			}
			// 提交检查按钮
			if ("submit".equals(itemClickBar)) {
				// Submit reconciliation works on each line that decreases the budget yet still
				// ends at zero or more. For every plain balance that matches it on all dimensions,
				// the line's final amount is recomputed as balance budget plus adjustment. The
				// loop is balances × lines, so its cost grows with both.
				for (IBudgetBalance ibe : iBudgetBalances) {
					for (CompareDataPojo com : finalDataByPeriodAndOrg) {
						if (com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0
								&& com.getFinaldata().compareTo(BigDecimal.ZERO) >= 0) {
							if (compareAllMember(ibe, com, values)) {
								setFinaladata(ibe, com);
							}
						}
					}
				}
			} else if ("adjustcheck".equals(itemClickBar)) {
				// Reached only when the check found no exceeded balance or was skipped by the
				// audit trail parameter relation.
				view.showSuccessNotification(ResManager.loadKDString("调整检查通过。", "AdjustCheckPlugin_2", "epm-eb-formplugin"));
			}
			return false; // 执行下一步
		}
		return false;
	}

	/**
	 * Same contract as IsAdjustment for budget-period models. The differences: negatives get a
	 * tolerance, no plain balance query is made, there is no submit reconciliation, and an
	 * increase-only bill returns false before any query.
	 */
	public static boolean bgmIsAdjustment(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, IFormView view,
			String itemClickBar,String formType,String dataModelFormType) {

		boolean isNeedLog = BgControlLogUtils.isNeedLog();

		// 获取所有的单据里的所有行
		List<CompareDataPojo> finalDataByPeriodAndOrg = bgmgetFinalDataByPeriodAndOrg(dataModel, customDimsInfoCache);

		Long modelId=((DynamicObject) dataModel.getValue("model")).getLong("id");

		boolean allowNegative = AdjustHelper.isAllowNegative(modelId, dataModelFormType);

		if (!allowNegative) {

			// A negative final amount only fails when its size exceeds the tolerance. With a
			// tolerance of 0.01, -0.005 passes and -0.02 fails.
			BigDecimal toleranceValue = AdjustHelper.getToleranceValue(modelId);

			for (CompareDataPojo com : finalDataByPeriodAndOrg) {
				BigDecimal finalData = com.getFinaldata() ;
				if (finalData.compareTo(BigDecimal.ZERO) < 0 && finalData.abs().compareTo(toleranceValue)> 0) {
					String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
					String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调整后的预算数小于0。",
							"CheckAdjustment_3", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
					throw new KDBizException(Message);
				}
			}
		}
		// Checked after the negative test, so a line failing both is reported as negative.
		boolean isLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, dataModelFormType, ModelUtil.isEbOrBgModel(modelId));
		if(isLimitBalance){
			for (CompareDataPojo com : finalDataByPeriodAndOrg) {
				if (com.isBeyondLimitBalance()) {
					String itemClickType = BudgetAdjustCheckUtils.getItemClickType(itemClickBar);
					String Message = ResManager.loadResFormat("“%1”失败，第%2行的“%3”调减超出可用结余。",
							"CheckAdjustment_20", "epm-eb-formplugin", itemClickType, com.getRow() + 1, com.getPreiodName());
					throw new KDBizException(Message);
				}
			}
		}

		// 查询出有调整值的数据
		List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
		// Lines gathered by bgmgetFinalDataByPeriodAndOrg may carry zero adjustments, so this
		// filter really narrows the list here.
		for (CompareDataPojo com : finalDataByPeriodAndOrg) {
			if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
				checkByPeriodAndOrg.add(com);
			}
		}

		// Sets the flag when any line decreases the budget; without a break it scans every line
		// but gives the same result.
		boolean adjustCheckFlagByEntry=false;
		for (CompareDataPojo com : finalDataByPeriodAndOrg) {
			if (com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
				adjustCheckFlagByEntry = true;
			}
		}

		// 有负值录入，走调整校验，无负值调整的话再判断是否是调整检查按钮
		if (!adjustCheckFlagByEntry) {
			// With no decrease, both branches return false: "adjustcheck" also shows a tip, and
			// submit proceeds silently without querying balances.
			if("adjustcheck".equals(itemClickBar)) {
				if("1".equals(formType))
					view.showTipNotification(
							ResManager.loadKDString("调整单调增预算，无需进行检查。", "AdjustCheckPlugin_3", "epm-eb-formplugin"));
				else if("2".equals(formType))
					view.showTipNotification(
							ResManager.loadKDString("调剂单调增预算，无需进行调整检查。", "AdjustCheckPlugin_4", "epm-eb-formplugin"));
				return false;
			}
			return false;
		}

		// 生成这些数据的调整值map
		adjustValueMap.set(BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg, "adjustValue", formType));

		// Must be true before bgmqueryBalance; with false that method builds no rows and the query
		// returns nothing to check.
		adjustCheckFlag.set(true);
		// 调用新控制查询接口，查出了所涉及的所有的结余数据

		long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
		// Starts as an empty list, so when the audit trail parameter relation fails no balance is
		// checked and "adjustcheck" reports success.
		Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(16);
		if(BudgetAdjustCheckUtils.checkAuditTrailParamRelation(model,formType))
		checkIBudgetBalances = bgmqueryBalance(dataModel, customDimsInfoCache);

		Collection<IBudgetBalance> resultIBudgetBalances = new ArrayList<>(checkIBudgetBalances.size());

		// A null query result ends the call with false and no notification.
		if (checkIBudgetBalances == null){
			return false;
		}

		for (IBudgetBalance ibe : checkIBudgetBalances) {
			if (isNeedLog)
				log.info("adjust check balance by bgmd getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
						+ " controltype = " + ibe.getSetting().getSettingType()
						+ " getBalance() = " + ibe.getBalance()
						+ " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
						+ " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
						+ " getBudget() = " + ibe.getBudget()
						+ " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
			// As in IsAdjustment, on submit balances whose setting allows exceeding are ignored.
			if(("submit".equals(itemClickBar) && ibe.getSetting().isBeyond()))
				continue;

			if (ibe.getAdjustCheckBeyond()) {
				resultIBudgetBalances.add(ibe);
			}
		}
		// Same org ordering as IsAdjustment: index of each org's first appearance among the
		// gathered lines.
		if (CollectionUtils.isNotEmpty(resultIBudgetBalances)) {
			List<String> orgNumberList = finalDataByPeriodAndOrg.stream().map(CompareDataPojo::getOrgnumber).collect(Collectors.toList());

			orgNumberList = orgNumberList.stream().distinct().collect(Collectors.toList());

			Map<String, Integer> orgNumberSortMap = new HashMap<>(orgNumberList.size());
			for (int i = 0; i < orgNumberList.size(); i++) {
				orgNumberSortMap.put(orgNumberList.get(i), i);
			}
			BudgetAdjustCheckUtils.openAdjustCheckPage(view, resultIBudgetBalances, orgNumberSortMap);
			return true;
		}else {
			// Shown only when nothing was exceeded; on submit the method stays silent and returns
			// false.
			if("adjustcheck".equals(itemClickBar)) {
				view.showSuccessNotification(
						ResManager.loadKDString("调整检查通过。", "AdjustCheckPlugin_2", "epm-eb-formplugin"));
			}
		}
		return false; // 执行下一步
	}

	/**
	 * Recomputes a line's final amount as balance budget plus line adjustment, treating either
	 * null as zero. For example, budget 100 and adjustment -30 give 70. Only the pojo is changed.
	 */
	private static void setFinaladata(IBudgetBalance ibe, CompareDataPojo com) {
		BigDecimal budget = ibe.getBudget();
		if (budget == null) {
			budget = BigDecimal.ZERO;
		}
		BigDecimal adjustdata = com.getAdjustdata();
		if (adjustdata == null) {
			adjustdata = BigDecimal.ZERO;
		}
		BigDecimal finalData = budget.add(adjustdata);
		com.setFinaldata(finalData);
	}

	// 按期间和组织整理单据行数据，相同维度组合的数据合并（bgm模型）
	private static List<CompareDataPojo> bgmgetFinalDataByPeriodAndOrg(IDataModel dataModel,
                                                                      DynamicInfoCollection customDimsInfoCache) {
		// getOrCreate is called first so the model cache context exists before AdjustHelper and
		// the parameter utilities look up model data.
		Long modelId=((DynamicObject) dataModel.getValue("model")).getLong("id");
        ModelCacheContext.getOrCreate(modelId);

		int row;
		String entryEntityKey = ENTRYENTITY;
		DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryEntityKey);

		// The selected budget periods; their count is how many numbered column groups
		// (adjbudgetperiod1..N, adjadjustdata1..N and so on) each entry row carries.
		DynamicObjectCollection budgetperiods =(DynamicObjectCollection) dataModel.getValue("budgetperiods");

		String periodName;
		BigDecimal limitbalance;
		BigDecimal finaldata;
		BigDecimal adjadjustdata;
		boolean isBeyond;
		String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
		String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
		String changeTypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
		String dataTypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
		long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
		long bizmodel = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
		String billNumber = (String) dataModel.getValue("billno");
		// A missing bill type falls back to the adjust bill type, so the internal company
		// parameter is always read for some form type.
		String formType = (String) dataModel.getValue("billtype");
		if(formType == null)
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, formType);
		// 获取维度信息
		Map<String,Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId,bizmodel);
		// One buffer is reused for every cell's merge key and cleared after each cell.
		StringBuilder rowDimMembers = new StringBuilder();
		// Maps a merge key to the first pojo built for it, so later cells with the same members
		// add to it instead of creating a new line.
		Map<String, CompareDataPojo> rowAdjustDataMap = new HashMap<>(16);
		List<CompareDataPojo> rowData = new ArrayList<>(16);
		// Caches per dataset whether it has an internal company dimension, shared across all rows
		// of the bill.
		Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
		for (int i = 0; i < entryEntity.size(); i++) {
			row = i;
			DynamicObject entry = entryEntity.get(i);
			String orgNumber = ((DynamicObject) entry.get("adjentity")).getString("number");
			String accountNumber = ((DynamicObject) entry.get("adjaccount")).getString("number");
			String metricNumber = ((DynamicObject) entry.get("adjmetric")).getString("number");
			// 关联公司
			String icNumber = entry.get("adjinternalcompany") == null ? null : ((DynamicObject) entry.get("adjinternalcompany")).getString("number");
			// Each row's account decides its dataset, and the dataset decides which custom
			// dimensions and whether an internal company apply to that row.
			Long accountId = entry.getLong("adjaccount.id");
			Long datasetId = AdjustHelper.getDatasetId(accountId);
			Map<String,Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId,datasetId,customDimMap);
			boolean hasIC = AdjustHelper.isHasInternalCompany(modelId,datasetId,hasICDataIds);
			// Column suffixes start at 1, so j runs from 1 to the number of periods inclusive.
			for (int j = 1; j < budgetperiods.size() + 1; j++) {
				DynamicObject object = (DynamicObject) entry.get("adjbudgetperiod" + j);
				// An empty period cell means this column is not used on this row, and the cell is
				// skipped.
				if(object!=null){
					periodName=object.getString("name");
					String period=object.getString("number");
					adjadjustdata=(BigDecimal)entry.get("adjadjustdata" + j);
					finaldata=(BigDecimal)entry.get("adjfinaldata" + j);
					limitbalance=(BigDecimal)entry.get("adjlimitbalance" + j);
					// A missing adjbeyond value is read as true.
					isBeyond=Convert.toBool(entry.get("adjbeyond" + j),true);

					Map<String, String> customdimMap = new HashMap<>(16);
					Map<String, String> customDimMemberMap = new HashMap<>(16);
					// The key joins each dimension number and member as dim@member with "!!"
					// between pairs: period, entity, account, metric, then internal company when
					// applicable, then each custom dimension. Two cells with the same members
					// produce the same key and are merged.
					rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(period).append("!!")
							.append(SysDimensionEnum.Entity.getNumber()).append("@").append(orgNumber).append("!!")
							.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
							.append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
					if (isShowIC && hasIC) {
						rowDimMembers.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
					}
					for (Map.Entry<String, Dimension> customEntry : rowCustomDimMap.entrySet()) {
						String dimKey = "adj" + customEntry.getKey();
						Dimension customDim = customEntry.getValue();
						DynamicObject customDimObj = entry.getDynamicObject(dimKey);
						String customDimMem;
						// An empty custom dimension cell takes the dimension's none member number,
						// so empty cells merge with cells that explicitly hold that member.
						if(customDimObj!=null){
							customDimMem = customDimObj.getString("number");
						}else{
							customDimMem = customDim.getNoneNumber();
						}
						// customdimMap is keyed by the entry field name ("adj" plus dimension
						// key), while customDimMemberMap is keyed by the dimension number.
						customdimMap.put(dimKey, customDimMem);
						customDimMemberMap.put(customDim.getNumber(), customDimMem);
						rowDimMembers.append("!!").append(customDim.getNumber()).append("@").append(customDimMem);
					}

					// Merging sums the adjustments but keeps the later cell's final amount and
					// row. For example, two matching cells with -10 and -5 give one line with -15,
					// the second cell's final amount and the second cell's row.
					if (rowAdjustDataMap.containsKey(rowDimMembers.toString())) {
						CompareDataPojo com=rowAdjustDataMap.get(rowDimMembers.toString());
						com.setAdjustdata(com.getAdjustdata().add(adjadjustdata));
						com.setFinaldata(finaldata);
						// 相同维度组合的数据记录最后所在的行
						com.setRow(row);
					}else {
						// First cell for this member combination; the header values are copied
						// onto the new line.
						CompareDataPojo com =new CompareDataPojo( periodName,  finaldata,  adjadjustdata,limitbalance,isBeyond,orgNumber,accountNumber,row);

						com.setPreiod(period);
						com.setCurrencyNumber(currencyNumber);
						com.setVersionNumber(versionNumber);
						com.setChangetypeNumber(changeTypeNumber);
						com.setCustomdimMap(customdimMap);
						com.setCustomdimMemberMap(customDimMemberMap);
						com.setMetricNumber(metricNumber);
						com.setDatatypeNumber(dataTypeNumber);
						com.setModel(model);
						com.setBizmodel(bizmodel);
						com.setBillNumber(billNumber);
						// The internal company is stored only when both the parameter and the
						// dataset allow it, which compareMember later uses to decide whether to
						// compare it.
						if(hasIC&&isShowIC)
							com.setInternalCompanyNumber(icNumber);
						rowData.add(com);
						rowAdjustDataMap.put(rowDimMembers.toString(), com);
					}
					// Clears the key buffer so the next cell starts a fresh key.
					rowDimMembers.setLength(0);
				}
			}
		}
		return rowData;
	}

	// 按期间和组织整理有调整值的单据行数据
	private static List<CompareDataPojo> getFinalDataByPeriodAndOrg(IDataModel dataModel,
																	 DynamicInfoCollection customDimsInfoCache) {
		// Unlike the budget-period version, this one keeps one pojo per non-zero cell and merges
		// nothing.
		int row;
		String entryEntityKey = ENTRYENTITY;
		DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryEntityKey);

		// The selected periods of the multi-period field; its size sets how many adjperiodN column
		// groups are read.
		DynamicObjectCollection multperiod =(DynamicObjectCollection) dataModel.getValue("multperiod");
		String periodName;
		String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
		String yearNumber = ((DynamicObject) dataModel.getValue("year")).getString("number");
		String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
		String dataTypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
		long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
		String billNumber = (String) dataModel.getValue("billno");
		List<CompareDataPojo> rowData = new ArrayList<>(16);
		for (int i = 0; i < entryEntity.size(); i++) {
			row = i;
			DynamicObject entry = entryEntity.get(i);
			String orgNumber = ((DynamicObject) entry.get("adjentity")).getString("number");
			String accountNumber = ((DynamicObject) entry.get("adjaccount")).getString("number");
			// Suffixes are 1-based, matching the adjperiodN and adjadjustdataN fields.
			for (int j = 1; j < multperiod.size() + 1; j++) {
				DynamicObject object = (DynamicObject) entry.get("adjperiod" + j);
				if(object!=null){
					periodName=object.getString("name");
					String period=object.getString("number");
					BigDecimal adjustData =entry.getBigDecimal("adjadjustdata" + j);
					// Zero adjustments are dropped here, so every returned line has a non-zero
					// adjustment.
					if(adjustData.compareTo(BigDecimal.ZERO)==0){
						continue;
					}
					BigDecimal adjadjustdata=(BigDecimal)entry.get("adjadjustdata" + j);
					BigDecimal finaldata=(BigDecimal)entry.get("adjfinaldata" + j);
					BigDecimal limitbalance=(BigDecimal)entry.get("adjlimitbalance" + j);
					boolean isBeyond=Convert.toBool(entry.get("adjbeyond" + j),true);
					CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitbalance, isBeyond, orgNumber, accountNumber, row);
					com.setPreiod(period);
					com.setCurrencyNumber(currencyNumber);
					com.setYearNumber(yearNumber);
					com.setVersionNumber(versionNumber);
					Map<String, String> CustomdimMap = new HashMap<>(16);
					Map<String, String> customDimMemberMap = new HashMap<>(16);
					// Each custom dimension is read from the entry by its control key and stored
					// twice: by control key for customDimsSame, and by dimension number.
					for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
						CustomdimMap.put(in.getValueByPropName("controlkey"),
								((DynamicObject) entry.get((String) in.getValueByPropName("controlkey"))).getString("number"));
						customDimMemberMap.put(in.getValueByPropName("number"),
								((DynamicObject) entry.get((String) in.getValueByPropName("controlkey"))).getString("number"));
					}
					com.setCustomdimMap(CustomdimMap);
					com.setCustomdimMemberMap(customDimMemberMap);
					com.setModel(model);
					com.setDatatypeNumber(dataTypeNumber);
					com.setBillNumber(billNumber);
					rowData.add(com);
				}
			}
		}
		return rowData;
	}

	/**
	 * Builds the adjustment check query for a budget-period bill. When adjustCheckFlag is false no
	 * rows are built: the empty list fails isSinglePeriodType, and getAllIbCollection then returns
	 * an empty collection.
	 */
	private static Collection<IBudgetBalance> bgmqueryBalance(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache) {
		Collection<String> type = new ArrayList<>(16);
		List<Map<String, String>> dimlist = new ArrayList<>(16);
		if(adjustCheckFlag.get()){
			long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
			long bizModel = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
			String formtype =(String)dataModel.getValue("billtype");
			// Blank bill type falls back to "1" for the internal company check.
			if(StringUtils.isEmpty(formtype))
				formtype="1";
			boolean isShowIC = AdjustHelper.isAdjustCheckIC(model, bizModel, formtype);
			// Detail rows: one per non-zero adjustment column, using the row's own members.
			dimlist.addAll(bgmgetDimQueryList(dataModel, customDimsInfoCache, false));
			List<Map<String, String>> icTotalDimList = new ArrayList<>(16);
			// When the model has custom dimensions, summary rows (root or mapped members) are
			// added. Otherwise, when internal company checking is on, copies of the detail rows
			// are added. In both cases the added rows become ICTotal when internal company
			// checking is on.
			if(BudgetAdjustCheckUtils.checkCustomDimExist(model,bizModel)){
				icTotalDimList.addAll(bgmgetDimQueryList(dataModel, customDimsInfoCache, true));
				dimlist.addAll(icTotalDimList);
			}else if (isShowIC) {
				for (Map<String, String> map : dimlist) {
					// Copies are made so that setting ICTotal below does not change the detail
					// rows already in dimlist. For example, one row with company X gives a row for
					// X and a row for ICTotal.
					icTotalDimList.add(new HashMap<>(map));
				}
				dimlist.addAll(icTotalDimList);
			}
			if (isShowIC) {
				for (Map<String, String> map : icTotalDimList) {
					map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICTotal");
				}
			}
		}
		// Removes duplicate maps by content, so two lines with the same members in the same period
		// send one query row.
		dimlist=dimlist.stream().distinct().collect(Collectors.toList());
		if(!isSinglePeriodType(dimlist,type)){
			return getAllIbCollection(dimlist,dataModel,type,null,null);
		}else{
			return queryBalanceBytype(dataModel, dimlist, type, null, null);
		}
	}

	/**
	 * Builds the single-form query for year-and-period models. With the flag false it covers every
	 * period column of every line; with the flag true it covers only non-zero adjustment columns,
	 * plus summary rows when the model has custom dimensions.
	 */
	private static Collection<IBudgetBalance> queryBalance(IDataModel dataModel,
			DynamicInfoCollection customDimsInfoCache) {
		Collection<String> type = new ArrayList<>(16);
		List<Map<String, String>> dimlist = new ArrayList<>(16);
		long model = ((DynamicObject) dataModel.getValue("model")).getLong("id");
		if(adjustCheckFlag.get()) {
			getDimQueryList(dimlist, dataModel, customDimsInfoCache, true, false);
			// Business model 0 is passed, so the custom dimension test uses the model alone.
			if(BudgetAdjustCheckUtils.checkCustomDimExist(model,0L)){
				getDimQueryList(dimlist, dataModel, customDimsInfoCache, true, true);
			}
		}
		else {
			getDimQueryList(dimlist, dataModel, customDimsInfoCache, false, false);
		}
		// One query when all rows share one granularity, otherwise one query per granularity.
		if(!isSinglePeriodType(dimlist,type)){
			return getAllIbCollection(dimlist,dataModel,type,null,null);
		}else{
			return queryBalanceBytype(dataModel, dimlist, type, null, null);
		}
	}

	/**
	 * Splits mixed-granularity rows into quarter, half-year and month groups and queries each with
	 * its own single control type. Rows matching no pattern are not queried at all. The type
	 * collection is filled and cleared per group, so it is empty again on return.
	 */
	private static Collection<IBudgetBalance> getAllIbCollection(List<Map<String, String>> dimlist, IDataModel dataModel,
			Collection<String> type, Long modelid, Long bussModelid) {
		Collection<IBudgetBalance> cl=new ArrayList<>(16);
		List<Map<String, String>> qlist=new ArrayList<>(16);
		List<Map<String, String>> hlist=new ArrayList<>(16);
		List<Map<String, String>> mlist=new ArrayList<>(16);
		for(int k=0;k<dimlist.size();k++) {
			for (String key : dimlist.get(k).keySet()) {
				// Each key of a row is tested. Period values are matched by prefix (Q_, HF_, M_)
				// and BudgetPeriod values by an embedded .Q, .HF or .M.
				if((key.equals("Period") && dimlist.get(k).get(key).startsWith("Q_"))||(key.equals("BudgetPeriod") && dimlist.get(k).get(key).contains(".Q"))){
					qlist.add(dimlist.get(k));
				}else if ((key.equals("Period") && dimlist.get(k).get(key).startsWith("HF_"))||(key.equals("BudgetPeriod") && dimlist.get(k).get(key).contains(".HF"))){
					hlist.add(dimlist.get(k));
				}else if((key.equals("Period") && dimlist.get(k).get(key).startsWith("M_"))||(key.equals("BudgetPeriod") && dimlist.get(k).get(key).contains(".M"))){
					mlist.add(dimlist.get(k));
				}
			}
		}
		if(qlist.size()!=0){
			type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
			Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, qlist, type, modelid,bussModelid);
			cl.addAll(budgetBalances);
			type.clear();
		}
		if(hlist.size()!=0){
			type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
			Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, hlist, type, modelid,bussModelid);
			cl.addAll(budgetBalances);
			type.clear();
		}
		if(mlist.size()!=0){
			type.add(BgControlSettingTypeEnum.MONTH.getNumber());
			Collection<IBudgetBalance> budgetBalances = queryBalanceBytype(dataModel, mlist, type, modelid,bussModelid);
			cl.addAll(budgetBalances);
			type.clear();
		}
		return cl;
	}

	/**
	 * Model id comes from the data model when one is given, otherwise from modelid. The business
	 * model comes from the data model (0 when absent), and a non-empty bussModelid overrides it.
	 * The flag decides whether the thread's adjustment and submit values are sent.
	 */
	private static Collection<IBudgetBalance> queryBalanceBytype(IDataModel dataModel, List<Map<String, String>> dimlist,
			Collection<String> type, Long modelid, Long bussModelid) {
		// 调用新控制查询接口，查出了所涉及的所有的结余数据
		BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
		Collection<IBudgetBalance> iBudgetBalances = null;
		// When a data model is present, the modelid argument is ignored.
		modelid = dataModel==null?modelid:((DynamicObject) dataModel.getValue("model")).getLong("id");
		Long bussinessModelId = (dataModel!=null&&dataModel.getValue("bizmodel") != null) ?
				((DynamicObject) dataModel.getValue("bizmodel")).getLong("id") : 0l;
		if(IDUtils.isNotEmptyLong(bussModelid)){
			bussinessModelId = bussModelid;
		}
		if(adjustCheckFlag.get()){
			// Adjustment check mode: the control caller receives this thread's current adjustment
			// and submit value maps, so callers must have set them for the right bill first.
			iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true,bussinessModelId, adjustValueMap.get(), submitValueMap.get());
		}else {
			iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist, type, true,bussinessModelId);
		}
		return iBudgetBalances;
	}

	/**
	 * Counts rows per period granularity. When exactly one granularity occurs, it adds that
	 * control type to type and returns true. For example, three quarter rows give QUARTER and
	 * true. Two quarter rows and one month row give false, with type untouched. Half-year is
	 * recognised by Period starting with HF_ or BudgetPeriod containing .H. Rows matching no
	 * pattern are not counted, so they go into the single-type query. An empty list gives false.
	 */
	private static boolean isSinglePeriodType(List<Map<String, String>> dimlist, Collection<String> type) {
		int quarterCount=0,halfYearCount=0,monthCount=0;
		for (Map<String, String> map : dimlist) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if("Period".equals(entry.getKey())){
					String value=entry.getValue();
					if(value.startsWith("Q_")){
						quarterCount++;
					}else if(value.startsWith("HF_")){
						halfYearCount++;
					}else if(value.startsWith("M_")){
						monthCount++;
					}
				}
				if("BudgetPeriod".equals(entry.getKey())){
					String value=entry.getValue();
					if(value.indexOf(".Q")>=0){
						quarterCount++;
					}else if(value.indexOf(".H")>=0){
						halfYearCount++;
					}else if(value.indexOf(".M")>=0){
						monthCount++;
					}
				}
			}
		}
		if(quarterCount!=0 && halfYearCount==0 && monthCount==0){
			type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
			return true;
		}else if(quarterCount==0 && halfYearCount!=0 && monthCount==0){
			type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
			return true;
		}else if(quarterCount==0 && halfYearCount==0 && monthCount!=0){
			type.add(BgControlSettingTypeEnum.MONTH.getNumber());
			return true;
		}
		return false;
	}

	// bgm模型调整检查的查询维度
	private static List<Map<String, String>> bgmgetDimQueryList(IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, boolean customTotalFlag) {
		List<Map<String, String>> dimlist = new ArrayList<>(16);
		// The selected budget periods; position i pairs with the adjadjustdata(i+1) column, and
		// its number becomes the BudgetPeriod member of the row.
		DynamicObjectCollection priod = (DynamicObjectCollection)dataModel.getValue("budgetperiods");

		DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);
		Long modelId=((DynamicObject) dataModel.getValue("model")).getLong("id");

		String formType = (String) dataModel.getValue("billtype");
		String billNumber = (String) dataModel.getValue("billno");

		if(formType == null) {
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		}
		boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, formType);
		// The model cache supplies views, root members and mapped members for the summary rows.
		IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
		Boolean isAdjustMapping = false;
		Map<String,Map<Long,Long>> memberMapping = null;
		// Member mapping is only looked up for summary rows of models that are not EB models, and
		// only when the mapping parameter is on for the model and business model.
		if(customTotalFlag && !modelcache.getModelobj().isModelByEB()){
			Long businessModelId = 0l;
			if(dataModel.getValue("bizmodel") != null)
				businessModelId = ((DynamicObject) dataModel.getValue("bizmodel")).getLong("id");
			// 判断是否启用映射关系
			isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(modelId,businessModelId);
			if(isAdjustMapping){
				memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelId,businessModelId);
			}
		}
		// The audit trail member is fixed per model and form type, so every row gets the same
		// value.
		String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
		// Dataset cache for the internal company test, shared by all rows of this call.
		Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
		for (DynamicObject entryDynamicObject : entryEntity) {
			Long accountId = entryDynamicObject.getLong("adjaccount.id");
			Long datasetId = AdjustHelper.getDatasetId(accountId);
			DynamicInfoCollection rowCustomDimsInfoCache = AdjustHelper.getRowCustomDimInfo(customDimsInfoCache, modelId, datasetId);
			DynamicObject entityDyna = (DynamicObject) entryDynamicObject.get("adjentity");
			String accountNumber = ((DynamicObject) entryDynamicObject.get("adjaccount")).getString("number");
			String metricNumber = ((DynamicObject) entryDynamicObject.get("adjmetric")).getString("number");

			// The internal company goes into the rows only when the parameter is on, the dataset
			// has it and the row holds a value.
			boolean hasIC = AdjustHelper.isHasInternalCompany(modelId,datasetId,hasICDataIds);
			String icNumber = null;
			if(isShowIC && hasIC && entryDynamicObject.get("adjinternalcompany")!=null){
				icNumber = ((DynamicObject) entryDynamicObject.get("adjinternalcompany")).getString("number");
			}
			// Only columns with a non-zero adjustment produce rows, so a bill without decreases or
			// increases yields an empty list.
			for (int i = 0; i < priod.size(); i++) {
				int adjustValueIndex = i + 1;
				if (entryDynamicObject.getBigDecimal("adjadjustdata" + adjustValueIndex)
						.compareTo(BigDecimal.ZERO) != 0) {
					Map<String, String> dimMap = new HashMap<>(16);
					dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),
							priod.get(i).getString("fbasedataid.number"));
					String datatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
					dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
					String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
					dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
					String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
					dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
					String changetypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
					dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
					dimMap.put(SysDimensionEnum.Entity.getNumber(), entityDyna.getString("number"));
					dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
					// For summary rows with mapping on, entity and account are replaced by their
					// mapped non-leaf members. If the mapped member cannot be found, the row keeps
					// the leaf member.
					if (customTotalFlag && isAdjustMapping && memberMapping != null){
						if(memberMapping.containsKey(SysDimensionEnum.Entity.getNumber()) &&
								memberMapping.get(SysDimensionEnum.Entity.getNumber()) != null &&
								memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entityDyna.getLong("id"))){
							Long entityMappingId = memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entityDyna.getLong("id"));
							Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, SysDimensionEnum.Entity.getNumber());
							Member entityMember = modelcache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityMappingId);
							if(entityMember != null)
								dimMap.put(SysDimensionEnum.Entity.getNumber(),entityMember.getNumber());
						}
						if(memberMapping.containsKey(SysDimensionEnum.Account.getNumber()) &&
								memberMapping.get(SysDimensionEnum.Account.getNumber()) != null &&
								memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountId)){
							Long accountMappingId = memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountId);
							Member accountMember = modelcache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMappingId);
							if(accountMember != null)
								dimMap.put(SysDimensionEnum.Account.getNumber(),accountMember.getNumber());
						}
					}
					dimMap.put(SysDimensionEnum.Metric.getNumber(),metricNumber);
					dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
					if (icNumber != null)
						dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), icNumber);
					// 自定义维：汇总查询时取根成员或映射的非叶成员，否则取行上的成员
					if(!rowCustomDimsInfoCache.isEmpty()){
						for (DynamicInfoCollection.InfoObject in : rowCustomDimsInfoCache.getValues()) {
							DynamicObject leafMemberDyna = (DynamicObject) entryDynamicObject.get((String) in.getValueByPropName("controlkey"));
							String dimNumber = (String)in.getValueByPropName("number");
							// Summary rows use the root member of the dimension in the dataset's
							// view, or the dimension number itself when there is no view or no
							// root. A mapped non-leaf member, when present, then replaces it.
							if (customTotalFlag) {
								Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
								if(IDUtils.isNotNull(viewId)){
									Member m=modelcache.getRootMember(dimNumber, viewId);
									dimMap.put(in.getValueByPropName("number"),m==null?dimNumber:m.getNumber());
								}else{
									dimMap.put(in.getValueByPropName("number"),in.getValueByPropName("number"));
								}
								if(isAdjustMapping && memberMapping != null &&
										memberMapping.containsKey(dimNumber) &&
										memberMapping.get(dimNumber) != null &&
										memberMapping.get(dimNumber).containsKey(leafMemberDyna.getLong("id"))){
									Long notLeafMem = memberMapping.get(dimNumber).get(leafMemberDyna.getLong("id"));
									Member member = modelcache.getMember(dimNumber, viewId, notLeafMem);
									if(member != null)
										dimMap.put(dimNumber,member.getNumber());
								}
							} else {
								// Detail rows use the member chosen on the entry row.
								dimMap.put(dimNumber, leafMemberDyna.getString("number"));
							}
						}
					}
					// The bill number key is added to every row; queryBalance does not remove it
					// before querying.
					dimMap.put("billNumber", billNumber);
					dimlist.add(dimMap);
				}
			}
		}
		return dimlist;
	}

	// 提供控制的正常维度
	private static void getDimQueryList(List<Map<String, String>> dimlist, IDataModel dataModel, DynamicInfoCollection customDimsInfoCache, boolean checkFlag, boolean customTotalFlag) {

		// Appends to the caller's list rather than returning a new one, so queryBalance can call
		// it twice to add summary rows after the detail rows.
		DynamicObjectCollection priod = (DynamicObjectCollection) dataModel.getValue("multperiod");
		DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRYENTITY);
		Long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");

		String formType = (String) dataModel.getValue("billtype");
		String billNumber =(String) dataModel.getValue("billno");
		if(formType == null)
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
		for (DynamicObject entryDynamicObject : entryEntity) {
			String entityNumber = ((DynamicObject) entryDynamicObject.get("adjentity")).getString("number");
			String accountNumber = ((DynamicObject) entryDynamicObject.get("adjaccount")).getString("number");
			for (int i = 0; i < priod.size(); i++) {
				// In check mode, zero adjustment columns are skipped; in plain mode every period
				// column of every row is queried.
				if (checkFlag) {
					int adjustValueIndex = i + 1;
					if (entryDynamicObject.getBigDecimal("adjadjustdata" + adjustValueIndex)
							.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
				}
				Map<String, String> dimMap = new HashMap<>(16);
				// The period comes from the header's i-th selected period, not from the entry's
				// own period cell.
				dimMap.put(SysDimensionEnum.Period.getNumber(),
						priod.get(i).getString("fbasedataid.number"));
				String datatypeNumber = ((DynamicObject) dataModel.getValue("datatype")).getString("number");
				dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
				String versionNumber = ((DynamicObject) dataModel.getValue("version")).getString("number");
				dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
				String yearNumber = ((DynamicObject) dataModel.getValue("year")).getString("number");
				dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
				String currencyNumber = ((DynamicObject) dataModel.getValue("currency")).getString("number");
				dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
				String changetypeNumber = ((DynamicObject) dataModel.getValue("changetype")).getString("number");
				dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);
				dimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
				dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
				dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
				// 自定义维：检查且汇总时取维度编码，否则取行上的成员
				if (!customDimsInfoCache.isEmpty()) {
					// Summary rows set each custom dimension to its own dimension number; detail
					// and plain rows use the entry's member.
					if (checkFlag&&customTotalFlag) {
						for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
							dimMap.put((String) in.getValueByPropName("number"),
									(String) in.getValueByPropName("number"));
						}
					} else {
						for (DynamicInfoCollection.InfoObject in : customDimsInfoCache.getValues()) {
							dimMap.put((String) in.getValueByPropName("number"),
									((DynamicObject) entryDynamicObject
											.get((String) in.getValueByPropName("controlkey"))).getString("number"));
						}
					}
				}
				// Only check rows carry the bill number key.
				if (checkFlag) {
					dimMap.put("billNumber", billNumber);
				}
				dimlist.add(dimMap);
			}
		}
	}

	// 判断结余与行数据的维度成员是否全部一致
	private static boolean compareAllMember(IBudgetBalance ibe, CompareDataPojo com,
			List<InfoObject> values) {
		// Custom dimensions are compared first and the fixed dimensions only if they match.
		return customDimsSame(ibe, com, values) && compareMember(ibe, com);
	}

	/**
	 * A custom dimension mismatches only when both the balance member and the line member are
	 * present and differ. A missing value on either side counts as a match, and a null
	 * customdimMap matches everything. For example, balance member C1 against line value C2 fails,
	 * while C1 against an empty value passes.
	 */
	private static boolean customDimsSame(IBudgetBalance ibe, CompareDataPojo com,
			List<InfoObject> values) {
		int size = values.size();
		int i;
		Map<String, String> customdimMap = com.getCustomdimMap();
		kd.epm.eb.common.model.Member member;
		String customMember;
		if (customdimMap == null) {
			return true;
		}
		for (i = 0; i < size; i++) {
			member = ibe.getMember(true, (String) values.get(i).getValueByPropName("number"));
			customMember = customdimMap.get(values.get(i).getValueByPropName("controlkey"));
			if (member!=null&&member.getNumber() != null && StringUtils.isNotEmpty(customMember)&&!member.getNumber().equals(customMember)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null inputs give false. EB-by-model balances compare account, org, period, version, year and
	 * currency. Other models compare account, org, metric, budget period, version and currency,
	 * and also the internal company when the line carries one.
	 */
	private static boolean compareMember(IBudgetBalance ibe, CompareDataPojo com) {
		boolean isSame = false;
		if (ibe != null && com != null) {
			String account = ibe.getAccount(true).getNumber();
			String orgUnit = ibe.getOrgUnit(true).getNumber();
			String version = ibe.getVersion(true).getNumber();
			String currency = ibe.getCurrency(true).getNumber();
			if (ibe.getBizModel().isEBByModel()) {
				String year = ibe.getYear(true).getNumber();
				String period = ibe.getPeriod(true).getNumber();
				return account.equals(com.getAccountNumber()) && orgUnit.equals(com.getOrgnumber())
						&& period.equals(com.getPreiod()) && version.equals(com.getVersionNumber())
						&& year.equals(com.getYearNumber()) && currency.equals(com.getCurrencyNumber());
			} else {
				String metric = ibe.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber();
				String period = ibe.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
				isSame = account.equals(com.getAccountNumber())
						&& orgUnit.equals(com.getOrgnumber())
						&& metric.equals(com.getMetricNumber())
						&& period.equals(com.getPreiod())
						&& version.equals(com.getVersionNumber())
						&& currency.equals(com.getCurrencyNumber());
				// A line without an internal company ignores the balance's internal company; a
				// line with one requires an equal member on the balance.
				if(isSame && com.getInternalCompanyNumber()!=null){
					kd.epm.eb.common.model.Member icMember = ibe.getMember(true,SysDimensionEnum.InternalCompany.getNumber());
					isSame = isSame && icMember != null && icMember.getNumber().equals(com.getInternalCompanyNumber());
				}
				return isSame;
			}
		} else {
			return false;
		}
	}

	/**
	 * Batch submit check for budget-period bills. It writes the errors for each bill into
	 * errorInfo of every info object with that bill number; an empty string means the bill passed.
	 * Negative and limit balance problems are collected first, then a line for a failed adjustment
	 * check is appended.
	 */
	public static void bgmbatchIsSubmitAdjustment(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap, DynamicInfoCollection billInfos) {

		boolean isNeedLog = BgControlLogUtils.isNeedLog();

		// One info object per bill row in billInfos; its billno links it to the bill and receives
		// errorInfo at the end.
		List<InfoObject> values = billInfos.getValues();

		// 记录报错单据信息的map，key是单据号
		Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
		// One message builder per distinct bill number, so every bill ends with at least an empty
		// errorInfo.
		for (InfoObject in : values) {
			if (!billErrMessageMap.containsKey((String) in.getValueByPropName("billno"))) {
				StringBuilder sb = new StringBuilder();
				billErrMessageMap.put((String) in.getValueByPropName("billno"), sb);
			}
		}
		// 需要处理的数据源。key是billId
		Map<Long, List<CompareDataPojo>> finalDataByPeriodAndOrg = bgmgetFinalDataByPeriodAndOrgByBatch(bills, definedDimMap);

		// 查询出有调整值的数据,key是billNo,里面的list是根据单据No获取的同一单据的内容
		Map<String, List<CompareDataPojo>> CheckDataByPeriodAndOrg = bgmGetCheckDataByPeriodAndOrgByBatch(bills, definedDimMap);

		String formType = null;
		Long modelId = 0l;
		// Form type and model come from the first bill and drive the parameters for all bills; an
		// empty array leaves them null and 0.
		if (bills.length > 0 && bills[0] != null) {
			formType = bills[0].getString("billtype");
			modelId = bills[0].getDynamicObject("model").getLong("id");
		}
		BudgetAdjustCheckUtils.getBatchBillSameCheckDataMap(CheckDataByPeriodAndOrg, formType);

		// 生成这些数据的调整值map
		adjustValueMapByBillNumber.set(getAdjustValueMapByBill(CheckDataByPeriodAndOrg, formType));

		// Check mode must be on before bgmqueryBalanceByBatch, whose per-bill queries read the
		// flag and the per-bill adjustment values.
		adjustCheckFlag.set(true);
		// 调用新控制查询接口，查出了所涉及的所有的结余数据，key是billNo
		Map<String, Collection<IBudgetBalance>> checkIBudgetBalances = new HashMap<>(bills.length);
		// When the audit trail parameter relation does not hold, the map stays empty and no bill
		// gets an adjustment check message.
		if(BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId,formType))
			checkIBudgetBalances = bgmqueryBalanceByBatch(bills, definedDimMap);

		// Read once for the whole batch, using the first bill's model and form type.
		boolean allowNegative = AdjustHelper.isAllowNegative(modelId, formType);

		boolean isShowlimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, formType, ModelUtil.isEbOrBgModel(modelId));

		BigDecimal toleranceValue = AdjustHelper.getToleranceValue(modelId);

		// Caches model helpers and view ids so names for error messages are looked up once per
		// model and business model.
		Map<Long, IModelCacheHelper> modelCacheHelperMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Map<String, Long>> modelViewIdsMap = Maps.newHashMapWithExpectedSize(16);

		// Counts problems per key, so each bill numbers its negative items and its limit balance
		// items separately, starting from 1.
		Map<String, Integer> errorCount = new HashMap<>(16);
		for (DynamicObject tempBill : bills) {
			// The merged lines of this bill, keyed by bill id; the loop below runs only when at
			// least one of the two checks is on.
			List<CompareDataPojo> compareDataPojos = finalDataByPeriodAndOrg.get(tempBill.getLong("id"));
			// 调整后小于0
			if (!allowNegative || isShowlimitBalance) {
				for (CompareDataPojo com : compareDataPojos) {
					IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent(com.getModel(), f -> ModelCacheContext.getOrCreate(com.getModel()));
					Map<String, Long> viewIds = modelViewIdsMap.computeIfAbsent(com.getBizmodel(), f -> modelCacheHelper.getViewsByBusModel(com.getBizmodel()));

					BigDecimal finalData = com.getFinaldata();

					// The line fails when negatives are disallowed and its amount is below zero by
					// more than the tolerance, or when the limit balance check is on and the line
					// exceeds it. Each kind is counted and headed on its own.
					boolean isNegative = !allowNegative && finalData.compareTo(BigDecimal.ZERO) < 0 && finalData.abs().compareTo(toleranceValue)> 0;
					String errorKey = isNegative ? com.getBillNumber() : com.getBillNumber() + "@limitbalance";
					if (isNegative || (isShowlimitBalance && com.isBeyondLimitBalance())) {
						// The message is appended once for each info object sharing the bill
						// number.
						for (InfoObject in : values) {
							if (((String) in.getValueByPropName("billno")).equals(com.getBillNumber())) {
								Integer index = errorCount.get(errorKey);
								if (index == null) {
									index = 0;
								}
								index++;
								errorCount.put(errorKey, index);
								// Entity names use the business model's entity view; account and
								// period names use no view.
								String message = ResManager.loadResFormat("　　(%1)预算组织“%2”、预算科目为“%3”、预算期间“%4”",
										"CheckAdjustment_17", "epm-eb-formplugin", index,
										BudgetAdjustCheckUtils.getMemberName(modelCacheHelper, SysDimensionEnum.Entity.getNumber(),viewIds.get(SysDimensionEnum.Entity.getNumber()), com.getOrgnumber()),
										BudgetAdjustCheckUtils.getMemberName(modelCacheHelper, SysDimensionEnum.Account.getNumber(), null, com.getAccountNumber()),
										BudgetAdjustCheckUtils.getMemberName(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), null, com.getPreiod()));
								// The first problem of a kind adds the heading lines before item
								// (1); later problems add only their item. For example, three
								// problems give the heading followed by items (1) to (3).
								if (index.intValue() <= 1) {
									billErrMessageMap.get(com.getBillNumber())
											// 调整后预算数小于0，不允许提交。
											.append(isNegative ? ResManager.loadKDString("调整后预算数小于0，不允许提交。", "CheckAdjustment_16", "epm-eb-formplugin")
													: ResManager.loadKDString("调减超出可用结余，不允许提交。", "CheckAdjustment_21", "epm-eb-formplugin")).append("\r\n")
											// 　　以下数据存在问题：%1
											.append(ResManager.loadResFormat("　　以下数据存在问题：%1", "CheckAdjustment_18", "epm-eb-formplugin","")).append("\r\n")
											.append(message).append("\r\n");
								} else {
									billErrMessageMap.get(com.getBillNumber()).append(message).append("\r\n");
								}
							}
						}
					}
				}
			}
		}

		// Second pass: a balance is counted as failing only when the adjustment check exceeds it
		// and its setting does not allow exceeding.
		for (DynamicObject tempBill : bills) {
			String billNo = tempBill.getString("billno");
			Collection<IBudgetBalance> checkBudgetBalances = checkIBudgetBalances.get(billNo);
			if (checkBudgetBalances != null) {
				Collection<IBudgetBalance> resultBudgetBalances = new ArrayList<>(checkBudgetBalances.size());
				for (IBudgetBalance ibe : checkBudgetBalances) {
					if(isNeedLog)
						log.info("adjust check balance by batch bamd getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
								+ " controltype = " + ibe.getSetting().getSettingType()
								+ " getBalance() = " + ibe.getBalance()
								+ " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
								+ " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
								+ " getBudget() = " + ibe.getBudget()
								+ " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
					if (ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
						resultBudgetBalances.add(ibe);
					}
				}
				for (InfoObject in : values) {
					if (((String) in.getValueByPropName("billno")).equals(billNo)) {
						StringBuilder stringBuilder = billErrMessageMap.get(billNo);
						if (resultBudgetBalances.size() > 0) {
							// If the bill already has negative or limit balance errors, the
							// adjustment check line is indented as one more item; otherwise it
							// stands alone as the first message.
							if (stringBuilder.length() > 0) {
								stringBuilder.append(ResManager.loadKDString("　　调整检查未通过，无法提交。",
										"CheckAdjustment_19", "epm-eb-formplugin")
								).append("\r\n");
							} else {
								stringBuilder.append(ResManager.loadKDString("调整检查未通过，无法提交。",
										"CheckAdjustment_15", "epm-eb-formplugin")
								).append("\r\n");
							}
						}
					}
				}
			}
		}
		// Writes each bill's collected text into every info object of that bill; the empty string
		// marks a bill that passed.
		for (InfoObject in : values) {
			StringBuilder stringBuilder = billErrMessageMap.get(((String) in.getValueByPropName("billno")));
			in.setValueByPropName("errorInfo", stringBuilder.toString());
		}
	}

	/**
	 * Batch submit check for year-and-period bills given as flat info objects. Each object holds a
	 * headDimStr, a list of entityDimStrs and a modelCube. Plain balances are queried per cube and
	 * check balances per bill number. Errors end up in errorInfo as in the budget-period batch.
	 */
	public static void batchIsSubmitAdjustment(DynamicInfoCollection billInfos, List<String> headDimKeys, Map<String, DynamicInfoCollection> CustomDimInfo) {

		boolean isNeedLog = BgControlLogUtils.isNeedLog();

		// 查询结果集是一个扁平的infoCollection
		List<InfoObject> values = billInfos.getValues();
		List<String> props = billInfos.getProps();

		// 按照modelCube来分组数据,key是modelCube
		Map<String, List<InfoObject>> map = new HashMap<>(16);
		// Groups the rows by cube, since plain queries and custom dimension layouts are per cube.
		for (InfoObject in : values) {
			if (!map.containsKey((String) in.getValueByPropName("modelCube"))) {
				List<InfoObject> list = new ArrayList<>(16);
				list.add(in);
				map.put((String) in.getValueByPropName("modelCube"), list);
			} else {
				List<InfoObject> list = map.get(in.getValueByPropName("modelCube"));
				list.add(in);
			}
		}

		// 按照billNo来分组数据
		Map<String, List<InfoObject>> billNoMap = new HashMap<>(16);
		// Groups the rows by bill number, since check queries and messages are per bill.
		for (InfoObject in : values) {
			if (!billNoMap.containsKey((String) in.getValueByPropName("billno"))) {
				List<InfoObject> list = new ArrayList<>(16);
				list.add(in);
				billNoMap.put((String) in.getValueByPropName("billno"), list);
			} else {
				List<InfoObject> list = billNoMap.get(in.getValueByPropName("billno"));
				list.add(in);
			}
		}
		// 记录报错单据信息的map，key是单据号
		Map<String, StringBuilder> billErrMessageMap = new HashMap<>(16);
		for (InfoObject in : values) {
			if (!billErrMessageMap.containsKey((String) in.getValueByPropName("billno"))) {
				StringBuilder sb = new StringBuilder();
				billErrMessageMap.put((String) in.getValueByPropName("billno"), sb);
			}
		}
		// 需要处理的数据源,key是modelCube
		Map<String, List<CompareDataPojo>> finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrgByBatch(map, props, CustomDimInfo);
		// 查询出有调整值的数据,key是billNo,里面的list是根据单据No获取的同一单据的内容
		Map<String, List<CompareDataPojo>> CheckDataByPeriodAndOrg = getBillNumberCheckDataMap(finalDataByPeriodAndOrg);

		String formType = null;
		String modelId = "0L";
		if (CollectionUtils.isNotEmpty(values)) {
			// Form type and model id come from the first row and apply to the whole batch.
			formType =(String) values.get(0).getValueByPropName("billtype");
			modelId = (String) values.get(0).getValueByPropName("modelId");
		}
		BudgetAdjustCheckUtils.getBatchBillSameCheckDataMap(CheckDataByPeriodAndOrg, formType);
		// 生成这些数据的调整值map
		adjustValueMapByBillNumber.set(getAdjustValueMapByBillNumber(CheckDataByPeriodAndOrg, "adjustValue", formType));

		// The plain per-cube queries run with the flag off, so no adjustment values are sent with
		// them.
		adjustCheckFlag.set(false);
		// 调用新控制查询接口，查出了所涉及的所有的结余数据，key是modelCube
		Map<String, Collection<IBudgetBalance>> iBudgetBalances = queryBalanceByBatch(map, props, CustomDimInfo);

		Map<String, Collection<IBudgetBalance>> checkIBudgetBalances = new HashMap<>(iBudgetBalances.size());

		// The check runs only when some line has a non-zero adjustment and the audit trail
		// parameter relation holds; the flag is turned on just before it.
		if (CheckDataByPeriodAndOrg != null && CheckDataByPeriodAndOrg.size() > 0 && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(Long.parseLong(modelId), formType)) {
			adjustCheckFlag.set(true);
			checkIBudgetBalances = checkBalanceByEbBatch(billNoMap, props, CustomDimInfo);
		}

		// With no plain balances the method returns before writing errorInfo, so the info objects
		// keep their previous value.
		if (iBudgetBalances == null || iBudgetBalances.isEmpty()) {
			return;
		}

		Map<Long, IModelCacheHelper> modelCacheHelperMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Map<String, Long>> modelViewIdsMap = Maps.newHashMapWithExpectedSize(16);

		Map<String, Integer> errorCount = new HashMap<>(16);
		for (String Cube : map.keySet()) {
			List<CompareDataPojo> compareDataPojos = finalDataByPeriodAndOrg.get(Cube);
			DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(Cube);
			List<InfoObject> dimvalues = null;
			if (dynamicInfoCollection != null) {
				dimvalues = dynamicInfoCollection.getValues();
			} else {
				dimvalues = new ArrayList<>(16);
			}

			// Parameters are read per cube but always with the first row's model id and form type,
			// so every cube gets the same answers.
			boolean isEb = ModelUtil.isEbOrBgModel(Long.parseLong(modelId));

			boolean allowNegative = AdjustHelper.isAllowNegative(Long.parseLong(modelId), formType);

			boolean isShowlimitBalance = ControlParamsSettingUtil.isShowLimitBalance(Long.parseLong(modelId), formType, isEb);

			if (!allowNegative || isShowlimitBalance) {
				// 调整后小于0
				for (CompareDataPojo com : compareDataPojos) {

					IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent(com.getModel(), f -> ModelCacheContext.getOrCreate(com.getModel()));
					Map<String, Long> viewIds = modelViewIdsMap.computeIfAbsent(com.getBizmodel(), f -> modelCacheHelper.getViewsByBusModel(com.getBizmodel()));

					// Here a line counts as negative when its adjustment and its final amount are
					// both below zero, with no tolerance. For example, adjustment -10 with final
					// -3 fails, while adjustment 5 with final -3 does not.
					if ((!allowNegative && com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0 && com.getFinaldata().compareTo(BigDecimal.ZERO) < 0) || (isShowlimitBalance && com.isBeyondLimitBalance())) {
						for (InfoObject in : values) {
							if (((String) in.getValueByPropName("billno")).equals(com.getBillNumber())) {


								// Period label is the year name followed by the period name.
								String preiod = BudgetAdjustCheckUtils.getMemberName(modelCacheHelper, SysDimensionEnum.Year.getNumber(), null, com.getYearNumber()) +
										BudgetAdjustCheckUtils.getMemberName(modelCacheHelper, SysDimensionEnum.Period.getNumber(), null, com.getPreiod());


								// Counted per bill only, so negative and limit balance items share
								// one numbering under one heading.
								Integer index = errorCount.get(com.getBillNumber());
								if (index == null) {
									index = 0;
								}
								index++;
								errorCount.put(com.getBillNumber(), index);
								String message = ResManager.loadResFormat("　　(%1)预算组织“%2”、预算科目为“%3”、预算期间“%4”",
										"CheckAdjustment_17", "epm-eb-formplugin", index,
										BudgetAdjustCheckUtils.getMemberName(modelCacheHelper, SysDimensionEnum.Entity.getNumber(),viewIds.get(SysDimensionEnum.Entity.getNumber()), com.getOrgnumber()),
										BudgetAdjustCheckUtils.getMemberName(modelCacheHelper, SysDimensionEnum.Account.getNumber(),null, com.getAccountNumber()),
										preiod);

								if (index.intValue() <= 1) {
									billErrMessageMap.get(com.getBillNumber())
											// 调整后预算数小于0，不允许提交。
											.append(ResManager.loadKDString("调整后预算数小于0，不允许提交。", "CheckAdjustment_16", "epm-eb-formplugin")).append("\r\n")
											// 　　以下数据存在问题：%1
											.append(ResManager.loadResFormat("　　以下数据存在问题：%1", "CheckAdjustment_18", "epm-eb-formplugin","")).append("\r\n")
											.append(message).append("\r\n");
								} else {
									billErrMessageMap.get(com.getBillNumber()).append(message).append("\r\n");
								}
							}
						}
					}
				}
			}
			// Same submit reconciliation as IsAdjustment: a decreasing line that ends at zero or
			// more gets budget plus adjustment from each matching plain balance of its cube.
			Collection<IBudgetBalance> budgetBalances = iBudgetBalances.get(Cube);
			for (IBudgetBalance ibe : budgetBalances) {
				for (CompareDataPojo com : compareDataPojos) {
					if (com.getAdjustdata().compareTo(BigDecimal.ZERO) < 0 && com.getFinaldata().compareTo(BigDecimal.ZERO) >= 0) {
						if (compareAllMember(ibe, com, dimvalues)) {
							setFinaladata(ibe, com);
						}
					}
				}
			}
		}


		// A bill with at least one balance that the check exceeds and whose setting does not allow
		// exceeding gets the adjustment check message.
		for (String billNo : billNoMap.keySet()) {
			Collection<IBudgetBalance> checkBudgetBalances = checkIBudgetBalances.get(billNo);
			if (CollectionUtils.isNotEmpty(checkBudgetBalances)) {
				Collection<IBudgetBalance> resultBudgetBalances = new ArrayList<>(checkBudgetBalances.size());
				for (IBudgetBalance ibe : checkBudgetBalances) {
					if(isNeedLog)
						log.info("adjust check balance by batch eb getAccount() = " + ibe.getAccount(true).getNumber() + " getPeriod() = " + ibe.getPeriod(true)
							+ " controltype = " + ibe.getSetting().getSettingType()
							+ " getBalance() = " + ibe.getBalance()
							+ " getAdjustCheckBalance() = " + ibe.getAdjustCheckBalance()
							+ " getAdjustCheckBeyond() = " + ibe.getAdjustCheckBeyond()
							+ " getBudget() = " + ibe.getBudget()
							+ " getAdjustCheckBudget() = " + ibe.getAdjustCheckBudget());
					if (ibe.getAdjustCheckBeyond() && !ibe.getSetting().isBeyond()) {
						resultBudgetBalances.add(ibe);
					}
				}
				for (InfoObject in : values) {
					if (((String) in.getValueByPropName("billno")).equals(billNo)) {
						StringBuilder stringBuilder = billErrMessageMap.get(billNo);
						if (resultBudgetBalances.size() > 0) {
							stringBuilder.append(ResManager.loadKDString("调整检查未通过，无法提交。", "CheckAdjustment_15", "epm-eb-formplugin")).append("\r\n");
						}
					}
				}
			}
		}
		for (InfoObject in : values) {
			StringBuilder stringBuilder = billErrMessageMap.get(((String) in.getValueByPropName("billno")));
			in.setValueByPropName("errorInfo", stringBuilder.toString());
		}
	}

	/**
	 * 获取校验数据
	 * key为单据号，value为同一单据号中调整值不为0的扁平list
	 * */
	private static Map<String, List<CompareDataPojo>> getBillNumberCheckDataMap(Map<String, List<CompareDataPojo>> finalDataByPeriodAndOrg) {

		// Flattens all cubes' lines and regroups the non-zero ones by bill number. Within a bill,
		// lines keep their order per cube, but cubes follow the hash map's iteration order.
		Map<String, List<CompareDataPojo>> billNumberDataMap = new HashMap<>(finalDataByPeriodAndOrg.size());

		List<CompareDataPojo> allDatas = new ArrayList<>(16);

		for (Map.Entry<String, List<CompareDataPojo>> entry : finalDataByPeriodAndOrg.entrySet()) {
			allDatas.addAll(entry.getValue());
		}

		for (CompareDataPojo dataPojo : allDatas) {
			if(dataPojo.getAdjustdata().compareTo(BigDecimal.ZERO)==0)
				continue;
			String billNumber = dataPojo.getBillNumber();
			List<CompareDataPojo> billNumberDatas = billNumberDataMap.get(billNumber);
			if (billNumberDatas == null) {
				billNumberDatas = Lists.newLinkedList();
				billNumberDatas.add(dataPojo);
				billNumberDataMap.put(billNumber, billNumberDatas);
				continue;
			}
			billNumberDatas.add(dataPojo);
		}
		return billNumberDataMap;
	}

	/**
	 * Builds one adjustment value map per bill with BudgetAdjustCheckUtils.getAdjustValueMap. Null
	 * or empty input gives an empty map, and each bill's value ends up as the map that call
	 * returned.
	 */
	private static Map<String, Map<String, BigDecimal>> getAdjustValueMapByBillNumber(
			Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg, String valueType, String formType) {

		Map<String, Map<String, BigDecimal>> adjustValueMapByBillNumber = new HashMap<>(16);

		if (checkDataByPeriodAndOrg == null || checkDataByPeriodAndOrg.size() == 0) {
			return adjustValueMapByBillNumber;
		}

		for (Map.Entry<String, List<CompareDataPojo>> entry : checkDataByPeriodAndOrg.entrySet()) {
			String billNumber = entry.getKey();
			List<CompareDataPojo> compareDataPojoList = entry.getValue();

			Map<String, BigDecimal> adjustMap = adjustValueMapByBillNumber.computeIfAbsent(billNumber, f -> Maps.newLinkedHashMap());
			adjustMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, valueType, formType);

			adjustValueMapByBillNumber.put(billNumber, adjustMap);
		}

		return adjustValueMapByBillNumber;
	}

	/**
	 * 传入单据的扁平list,返回多参数的Map
	 * */
	private static Map<String, Map<String, BigDecimal>> getAdjustValueMapByBill(
			Map<String, List<CompareDataPojo>> checkDataByPeriodAndOrg, String formType) {

		// Same as getAdjustValueMapByBillNumber with the value type fixed to "adjustValue"; null
		// or empty input gives an empty map.
		Map<String, Map<String, BigDecimal>> adjustValueMapByBill = new HashMap<>(16);

		if (checkDataByPeriodAndOrg == null || checkDataByPeriodAndOrg.size() == 0) {
			return adjustValueMapByBill;
		}

		for (Map.Entry<String, List<CompareDataPojo>> entry : checkDataByPeriodAndOrg.entrySet()) {
			String bill = entry.getKey();
			List<CompareDataPojo> compareDataPojoList = entry.getValue();

			Map<String, BigDecimal> adjustMap = adjustValueMapByBill.computeIfAbsent(bill, f -> Maps.newLinkedHashMap());
			adjustMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "adjustValue", formType);

			adjustValueMapByBill.put(bill, adjustMap);
		}

		return adjustValueMapByBill;
	}
	// 这个是 调整单的 查询结余
	private static Map<String, Collection<IBudgetBalance>> bgmqueryBalanceByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {

		// One check query per distinct bill number. A number seen again is skipped unless its
		// first result was null, in which case it is queried again.
		Map<String, Collection<IBudgetBalance>> balanceMap = new HashMap<>(16);

		for (DynamicObject tempBill : bills) {
			String bill = tempBill.getString("billno");
			if (balanceMap.get(bill) == null) {
				balanceMap.put(bill, bgmQueryBalanceByBill(bills, bill, definedDimMap));
			}
		}
		return balanceMap;
	}

	/**
	 * Returns null when the bill has no query rows, that is when all adjustments are zero. Model
	 * and business model come from bills[0].
	 */
	private static Collection<IBudgetBalance> bgmQueryBalanceByBill(DynamicObject[] bills, String bill, Map<Long, List<DynamicObject>> definedDimMap) {
		// Dimension rows are built for every bill on each call and then this bill's list is
		// picked, so the work grows with the batch size.
		Collection<IBudgetBalance> iBudgetBalances = null;
		Map<String, List<Map<String, String>>> dimlistMap = bgmgetDimQueryListByBatch(bills, definedDimMap);
		List<Map<String, String>> dimList = dimlistMap.get(bill);
		if (dimList == null) {
			return iBudgetBalances;
		}
		Collection<String> type = new ArrayList<>(16);

		Long bussModelId = 0l;
		if(bills[0].getDynamicObject("bizmodel") != null && IDUtils.isNotEmptyLong(bills[0].getDynamicObject("bizmodel").getLong("id"))){
			bussModelId = bills[0].getDynamicObject("bizmodel").getLong("id");
		}
		// Loads this bill's adjustment values into the thread's adjustValueMap before the query
		// reads them; a bill with no entry sets null.
		adjustValueMap.set(adjustValueMapByBillNumber.get().get(bill));
		// Drops duplicate rows by content before choosing single or split queries.
		dimList = dimList.stream().distinct().collect(Collectors.toList());
		if (!isSinglePeriodType(dimList, type)) {
			iBudgetBalances = getAllIbCollection(dimList, null, type,  bills[0].getDynamicObject("model").getLong("id"), bussModelId);
		} else {
			iBudgetBalances = queryBalanceBytype(null, dimList, type, bills[0].getDynamicObject("model").getLong("id"),bussModelId);
		}
		return iBudgetBalances;
	}

	/**
	 * One plain query per cube, using that cube's custom dimension layout.
	 */
	private static Map<String, Collection<IBudgetBalance>> queryBalanceByBatch(Map<String, List<InfoObject>> map,
			List<String> props, Map<String, DynamicInfoCollection> CustomDimInfo) {
		Map<String, Collection<IBudgetBalance>> balanceMap = new HashMap<>(16);
		for (Map.Entry<String, List<InfoObject>> entry : map.entrySet()) {
			String cube = entry.getKey();
			if (!balanceMap.containsKey(cube)) {
				DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(cube);
				Collection<IBudgetBalance> budgetBalances = queryBalanceByCube(entry.getValue(), dynamicInfoCollection, props);
				balanceMap.put(cube, budgetBalances);
			}
		}
		return balanceMap;
	}

	/**
	 * Runs one check query per bill number in check mode; the caller must have set adjustCheckFlag
	 * to true first.
	 */
	private static Map<String, Collection<IBudgetBalance>> checkBalanceByEbBatch(Map<String, List<InfoObject>> billNoMap,
			List<String> props, Map<String, DynamicInfoCollection> CustomDimInfo) {

		Map<String, Collection<IBudgetBalance>> checkBalanceMap = new HashMap<>(16);

		for (Map.Entry<String, List<InfoObject>> entry : billNoMap.entrySet()) {
			String billNo = entry.getKey();
			if (!checkBalanceMap.containsKey(billNo)) {
				// The thread's adjustValueMap is replaced for each bill, so after the loop it
				// holds the last bill's values.
				adjustValueMap.set(adjustValueMapByBillNumber.get().get(billNo));
				// Each bill's strings are read with the custom dimensions of its own cube.
				Collection<IBudgetBalance> budgetBalances = checkBalanceByBillNumber(entry.getValue(),
						CustomDimInfo.get((String) entry.getValue().get(0).getValueByPropName("modelCube")), props);
				checkBalanceMap.put(billNo, budgetBalances);
			}
		}
		return checkBalanceMap;
	}

	/**
	 * 独立汇总为False
	 * 根据同一cube的list的内容(是一个map的value)，查询结余
	 */
	private static Collection<IBudgetBalance> queryBalanceByCube(List<InfoObject> list,
			DynamicInfoCollection customDimsInfoCache, List<String> props) {

		// Plain query: every entityDimStr becomes a row, with no bill number key and no zero
		// filter. Model and business model come from the first row of the cube.
		Collection<String> type = new ArrayList<>(16);
		List<Map<String, String>> dimlist = new ArrayList<>(16);
		getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, false, false);

		if (!isSinglePeriodType(dimlist, type)) {
			return getAllIbCollection(dimlist, null, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()),IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
		} else {
			return queryBalanceBytype(null, dimlist, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()),IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
		}
	}

	/**
	 * 独立汇总为True
	 * */
	private static Collection<IBudgetBalance> checkBalanceByBillNumber(List<InfoObject> list,
			DynamicInfoCollection customDimsInfoCache, List<String> props) {
		// Check query: detail rows for non-zero adjustments, plus summary rows with custom
		// dimensions set to their own numbers when the model has custom dimensions.
		Collection<String> type = new ArrayList<>(16);
		List<Map<String, String>> dimlist = new ArrayList<>(16);
		long modelId = Long.parseLong(list.get(0).getValueByPropName("modelId").toString());
		getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, true, false);
		if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId, 0L)) {
			getDimQueryListByBatch(dimlist, list, customDimsInfoCache, props, true, true);
		}
		if (!isSinglePeriodType(dimlist, type)) {
			return getAllIbCollection(dimlist, null, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()),IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
		} else {
			return queryBalanceBytype(null, dimlist, type, Long.parseLong(list.get(0).getValueByPropName("modelId").toString()),IDUtils.toLong(list.get(0).getValueByPropName("fbizmodelid")));
		}
	}

	// 这个是 调整单的检查
	private static Map<String, List<Map<String, String>>> bgmgetDimQueryListByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
		// For each bill, in bill order: with custom dimensions, summary rows first (custom
		// dimensions summarised, internal company ICTotal); without custom dimensions but with
		// internal company checking, ICTotal rows for lines whose account dataset has an internal
		// company. Then the detail rows.
		Map<String, List<Map<String, String>>> adjustCheckDimListMap = Maps.newLinkedHashMap();
		// Cache of the internal company parameter per model, business model and form type; when no
		// entry exists the parameter is read from AdjustHelper.
		Map<String, Boolean> showIcMap = new HashMap<>(1);
		// Dataset cache for the internal company test, shared by every bill in the batch.
		Map<Long, Boolean> hasIcDataIds = new HashMap<>(16);
		// 遍历每一单，生成key为单据号、value为查询结余维度的map
		for (DynamicObject tempBill : bills) {
			long billId = tempBill.getLong("id");

			Long modelId = tempBill.getDynamicObject("model").getLong("id");
			DynamicObject bussmodel = tempBill.getDynamicObject("bizmodel");
			Long bizModel = bussmodel == null ? 0l : bussmodel.getLong("id");
			String formType = tempBill.getString("billtype");
			if(formType == null)
				formType = EbAdjBillTypeEnum.adjust.getNumber();
			// Cache key combining model, business model and form type.
			String key = modelId+"_"+bizModel+"_"+formType;
			boolean isShowIC = false;
			if(showIcMap.get(key) == null){
				isShowIC = AdjustHelper.isAdjustCheckIC(modelId, bizModel, formType);
			}else{
				isShowIC = showIcMap.get(key).booleanValue();
			}
			// Custom dimension definitions of this bill, in the order that matches its
			// customdim1..N fields.
			List<DynamicObject> defineds = definedDimMap.get(billId);
			if (CollectionUtils.isNotEmpty(defineds)) {
				// 自定义维汇总
				getCheckBgmBillDimList(adjustCheckDimListMap, tempBill, defineds, true, true, isShowIC, hasIcDataIds);
			} else if (isShowIC) {
				getCheckBgmBillDimList(adjustCheckDimListMap, tempBill, defineds, false, true, isShowIC, hasIcDataIds);
			}
			// 取行上的自定义维成员
			getCheckBgmBillDimList(adjustCheckDimListMap, tempBill, defineds, false, false, isShowIC, hasIcDataIds);
		}
		return adjustCheckDimListMap;
	}

	/**
	 * Appends one dimension row per non-zero adjustment line of the bill to the bill's list.
	 * customTotalFlag switches custom dimensions (and mapped entity and account) to summary
	 * members. isICTotal sets the internal company to ICTotal, and in a pass without custom
	 * summary it keeps only lines that have an internal company.
	 */
	private static void getCheckBgmBillDimList(Map<String, List<Map<String, String>>> adjustCheckDimListMap, DynamicObject tempBill, List<DynamicObject> defineds,
			boolean customTotalFlag, boolean isICTotal, boolean isShowIc, Map<Long, Boolean> hasIcDataIds) {

		String billNo = tempBill.getString("billno");
		DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
		DynamicObject version = tempBill.getDynamicObject("version");
		DynamicObject changeType = tempBill.getDynamicObject("changeType");
		DynamicObject currency = tempBill.getDynamicObject("currency");
		DynamicObject datatype = tempBill.getDynamicObject("datatype");
		Long modelId = tempBill.getDynamicObject("model").getLong("id");

		String formType = tempBill.getString("billtype");
		String billNumber = tempBill.getString("billno");
		if (formType == null) {
			formType = EbAdjBillTypeEnum.adjust.getNumber();
		}
		IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
		Boolean isAdjustMapping = false;
		Map<String, Map<Long, Long>> memberMapping = null;

		// Views and mapping are only needed for summary rows of models that are not EB models;
		// otherwise the map stays empty and no mapping is used.
		Map<String,Long> viewsByBusModelIncludeBase = new HashMap<>();
		Long businessModelId = 0l;
		if(customTotalFlag && !modelcache.getModelobj().isModelByEB() ){
			DynamicObject bussmodel = tempBill.getDynamicObject("bizmodel");
			if(bussmodel != null && bussmodel.getLong("id") != 0L){
				businessModelId = bussmodel.getLong("id");
				viewsByBusModelIncludeBase = modelcache.getViewsByBusModelIncludeBase(businessModelId);
			}
			// 判断是否启用映射关系
			isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(modelId,businessModelId);
			if(isAdjustMapping){
				memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelId,businessModelId);
			}
		}
		String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
		// 遍历单据所有行分录，得到维度信息
		for (DynamicObject detailEntry : detailEntrys) {
			// Only an explicit zero is skipped; a line with a null adjustment still produces a
			// row.
			BigDecimal adjustValue = detailEntry.getBigDecimal("adjustdata");
			// 调整值为0的行不需要检查
			if (adjustValue != null && adjustValue.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			Map<String, String> dimMap = new HashMap<>(16);
			DynamicObject entityDyna = detailEntry.getDynamicObject("entity");
			DynamicObject accountDyna = detailEntry.getDynamicObject("account");
			boolean hasIC = false;

			// The internal company applies when checking is on and the dataset of the account
			// (looked up in view 0) has that dimension.
			if(isShowIc && accountDyna!= null){
				Member accountMember = modelcache.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountDyna.getLong("id"));
				if(accountMember != null){
					hasIC = AdjustHelper.isHasInternalCompany(modelId,accountMember.getDatasetId(),hasIcDataIds);
				}
			}
			// In the ICTotal pass without custom summary, lines without an internal company are
			// skipped, because their detail row already covers them.
			if (isICTotal && !hasIC && !customTotalFlag) {
				continue;
			}
			// In a detail pass, an empty internal company cell leaves the dimension out of the
			// row.
			if (hasIC) {
				if (isICTotal) {
					dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICTotal");
				} else {
					DynamicObject icDyna = detailEntry.getDynamicObject("internalcompany");
					if (icDyna != null)
						dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), icDyna.getString("number"));
				}
			}
			dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),
					detailEntry.getDynamicObject("budgetperiod").getString("number"));
			dimMap.put(SysDimensionEnum.Entity.getNumber(), entityDyna.getString("number"));
			dimMap.put(SysDimensionEnum.Account.getNumber(), accountDyna.getString("number"));
			dimMap.put(SysDimensionEnum.DataType.getNumber(), datatype.getString("number"));
			dimMap.put(SysDimensionEnum.Version.getNumber(), version.getString("number"));
			dimMap.put(SysDimensionEnum.Currency.getNumber(), currency.getString("number"));
			dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeType.getString("number"));
			dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
			dimMap.put(SysDimensionEnum.Metric.getNumber(), detailEntry.getDynamicObject("metric").getString("number"));
			// With mapping on, entity and account are replaced by their mapped non-leaf members.
			// The entity is looked up in the business model's entity view, and a member that
			// cannot be found keeps the leaf.
			if (customTotalFlag && isAdjustMapping && memberMapping != null) {
				// 按映射关系取实体的非叶成员
				if (memberMapping.containsKey(SysDimensionEnum.Entity.getNumber()) &&
						memberMapping.get(SysDimensionEnum.Entity.getNumber()) != null &&
						memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entityDyna.getLong("id"))) {
					Long entityMappingId = memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entityDyna.getLong("id"));
					Long viewId = modelcache.getViewByBusModelAndDimNumber(businessModelId,SysDimensionEnum.Entity.getNumber());
					Member entityMember = modelcache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityMappingId);
					if(entityMember != null)
						dimMap.put(SysDimensionEnum.Entity.getNumber(),entityMember.getNumber());
				}
				if(memberMapping.containsKey(SysDimensionEnum.Account.getNumber()) &&
						memberMapping.get(SysDimensionEnum.Account.getNumber()) != null &&
						memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountDyna.getLong("id"))){
					Member accountMember = modelcache.getMember(SysDimensionEnum.Account.getNumber(), null, memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountDyna.getLong("id")));
					if(accountMember != null)
						dimMap.put(SysDimensionEnum.Account.getNumber(),accountMember.getNumber());
				}
			}
			// customdimN belongs to the N-th definition; an empty cell leaves that dimension out
			// of the row.
			for (int j = 0; j < defineds.size(); j++) {
				String number = defineds.get(j).getString("number");
				DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
				if (customDimObj != null) {
					if (customTotalFlag) {
						// 汇总时取根成员，有映射关系时取映射的非叶成员
						dimMap.put(number,modelcache.getRootMember(number, viewsByBusModelIncludeBase.get(number)).getNumber());
						if(memberMapping != null && memberMapping.containsKey(number) &&
								memberMapping.get(number) != null &&
								memberMapping.get(number).containsKey(customDimObj.getLong("id"))){
							Long notLeafMemberId = memberMapping.get(number).get(customDimObj.getLong("id"));
							Member notLeafMember = modelcache.getMember(number, viewsByBusModelIncludeBase.get(number),notLeafMemberId);
							if(notLeafMember != null)
								dimMap.put(number,notLeafMember.getNumber());
						}
					} else {
						dimMap.put(number, customDimObj.getString("number"));
					}
				}
			}
			dimMap.put("billNumber", billNumber);
			// Rows are appended per bill in call order, so summary rows precede detail rows for
			// the same bill.
			List<Map<String, String>> dimList = adjustCheckDimListMap.computeIfAbsent(billNo, f -> Lists.newLinkedList());
			dimList.add(dimMap);
		}
	}

	/**
	 * 独立汇总为False或者True-自定义维汇总
	 */
	private static void getDimQueryListByBatch(List<Map<String, String>> dimlist, List<InfoObject> list,
			DynamicInfoCollection customDimsInfoCache, List<String> props, boolean checkFlag, boolean customTotalFlag) {

		// Each info object holds one header string and many entityDimStrs; every non-skipped
		// entityDimStr becomes one row.
		for (InfoObject entryDynamicObject : list) {
			int j;
			// headDimStr 格式：数据类型|版本|年|变动类型|币别
			String headDimStr = (String) entryDynamicObject.getValueByPropName("headDimStr");
			String billNumber = (String) entryDynamicObject.getValueByPropName("billno");
			String formType = (String) entryDynamicObject.getValueByPropName("billtype");
			Long modelId = Long.parseLong(entryDynamicObject.getValueByPropName("modelId").toString());
			if (formType == null) {
				formType = EbAdjBillTypeEnum.adjust.getNumber();
			}
			// Records the position of the k-th '|' under key k. For example, "D|V|Y|C|R" gives
			// 1→1, 2→3, 3→5, 4→7, which split into data type D, version V, year Y, change type C
			// and currency R.
			Map<Integer, Integer> headDimMap = new HashMap<>(16);
			int m = 1;
			for (int i = 0; i < headDimStr.length(); i++) {
				if (headDimStr.charAt(i) == '|') {
					headDimMap.put(m, i);
					m++;
				}
			}
			String DatatypeNumber = headDimStr.substring(0, headDimMap.get(1));
			String VersionNumber = headDimStr.substring(headDimMap.get(1) + 1, headDimMap.get(2));
			String YearNumber = headDimStr.substring(headDimMap.get(2) + 1, headDimMap.get(3));
			String ChangetypeNumber = headDimStr.substring(headDimMap.get(3) + 1, headDimMap.get(4));
			String CurrencyNumber = headDimStr.substring(headDimMap.get(4) + 1, headDimStr.length());
			String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
			// entityDimStr 格式：期间|预算组织|预算科目|自定义维成员...|(...@...@调整值@调整后数)
			List<String> entityDimStrs = (List<String>) entryDynamicObject.getValueByPropName("entityDimStrs");
			for (String entityDimStr : entityDimStrs) {
				if (checkFlag) {
					// The amounts sit between the first '(' and the first ')'. Their '@' positions
					// are numbered from 1, and the adjustment lies between the second and third
					// '@', so "(a@b@-5@95)" gives -5.
					String money = entityDimStr.substring(entityDimStr.indexOf("(") + 1, entityDimStr.indexOf(")"));
					Map<Integer, Integer> moneyMap = new HashMap<>(16);
					int p = 1;
					for (int i = 0; i < money.length(); i++) {
						if (money.charAt(i) == '@') {
							moneyMap.put(p, i);
							p++;
						}
					}
					BigDecimal adjustData = new BigDecimal(
							money.substring(moneyMap.get(2) + 1, moneyMap.get(3)));
					if (adjustData.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
				}
				Map<String, String> dimMap = new HashMap<>(16);
				Map<Integer, Integer> charMap = new HashMap<>(16);
				j = 1;
				for (int i = 0; i < entityDimStr.length(); i++) {
					if (entityDimStr.charAt(i) == '|') {
						charMap.put(j, i);
						j++;
					}
				}
				// Period, entity and account are the first three '|' segments of the string.
				dimMap.put(SysDimensionEnum.Period.getNumber(),
						entityDimStr.substring(0, charMap.get(1)));
				dimMap.put(SysDimensionEnum.Entity.getNumber(),
						entityDimStr.substring(charMap.get(1) + 1, charMap.get(2)));
				dimMap.put(SysDimensionEnum.Account.getNumber(),
						entityDimStr.substring(charMap.get(2) + 1, charMap.get(3)));

				dimMap.put(SysDimensionEnum.DataType.getNumber(), DatatypeNumber);
				dimMap.put(SysDimensionEnum.Version.getNumber(), VersionNumber);
				dimMap.put(SysDimensionEnum.Year.getNumber(), YearNumber);
				dimMap.put(SysDimensionEnum.Currency.getNumber(), CurrencyNumber);
				dimMap.put(SysDimensionEnum.ChangeType.getNumber(), ChangetypeNumber);
				dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
				int z = 0;
				if (customDimsInfoCache != null) {
					for (InfoObject in : customDimsInfoCache.getValues()) {
						if (checkFlag&&customTotalFlag) {
							dimMap.put((String) in.getValueByPropName("number"),
									(String) in.getValueByPropName("number"));
						} else {
							// The z-th custom dimension, in customDimsInfoCache order, is the
							// segment between the (3+z)-th and (4+z)-th '|'.
							dimMap.put((String) in.getValueByPropName("number"),
									entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(3 + z + 1)));
						}
						z++;
					}
				}
				if (checkFlag) {
					dimMap.put("billNumber", billNumber);
				}
				dimlist.add(dimMap);
			}
		}
	}

	// 按单据整理bgm模型的行数据，key是单据id，相同维度组合的行合并
	private static Map<Long, List<CompareDataPojo>> bgmgetFinalDataByPeriodAndOrgByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
		// Pojos are keyed by bill id; every bill gets a list, which stays empty when it has no
		// detail lines.
		Map<Long, List<CompareDataPojo>> comMap = new HashMap<>(16);
		for (int i = 0; i < bills.length; i++) {
			DynamicObject tempBill = bills[i];
			// The entity type name decides below whether the submit value is read from the detail
			// lines.
			String entityNumber = tempBill.getDataEntityType().getName();
			long billId = tempBill.getLong("id");
			List<CompareDataPojo> pojos = comMap.computeIfAbsent(billId, v -> new ArrayList<CompareDataPojo>(16));

			DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
			DynamicObject version = tempBill.getDynamicObject("version");
			DynamicObject changeType = tempBill.getDynamicObject("changeType");
			DynamicObject currency = tempBill.getDynamicObject("currency");
			DynamicObject datatype = tempBill.getDynamicObject("datatype");
			DynamicObject model = tempBill.getDynamicObject("model");
			DynamicObject bizModel = tempBill.getDynamicObject("bizmodel");
			List<DynamicObject> defineds = definedDimMap.get(billId);
			StringBuilder rowDimMembers = new StringBuilder();
			String formType = tempBill.getString("billtype");
			if (formType == null) {
				formType = EbAdjBillTypeEnum.adjust.getNumber();
			}

			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));

			boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(model.getLong("id"), formType);

			Map<String, CompareDataPojo> rowDataMap = new HashMap<>(16);
			// 行分录里面维度相同的数据需要合并
			Map<Long,Boolean> hasICDataIds = new HashMap<>(16);
			for (DynamicObject detailEntry : detailEntrys) {
				CompareDataPojo pojo = new CompareDataPojo();
				DynamicObject tempObj = detailEntry.getDynamicObject("budgetperiod");
				pojo.setPreiod(tempObj.getString("number"));
				pojo.setPreiodName(tempObj.getString("name"));
				// The merge key is built from the period, entity, account and metric members and
				// then extended with the custom dimension members; lines with equal keys within
				// one bill are merged.
				rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(tempObj.getString("number")).append("!!");;

				tempObj = detailEntry.getDynamicObject("entity");
				rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(tempObj.getString("number")).append("!!");;

				pojo.setOrgnumber(tempObj.getString("number"));
				rowDimMembers.append(tempObj.getString("number")).append("!!");;
				tempObj = detailEntry.getDynamicObject("account");
				pojo.setAccountNumber(tempObj.getString("number"));
				rowDimMembers.append(SysDimensionEnum.Account.getNumber()).append("@").append(tempObj.getString("number")).append("!!");;
				tempObj = detailEntry.getDynamicObject("metric");
				pojo.setMetricNumber(tempObj.getString("number"));
				rowDimMembers.append(SysDimensionEnum.Metric.getNumber()).append("@").append(tempObj.getString("number"));
				// The internal company is stored only when the parameter is on and the account's
				// dataset (looked up by number in view 0) has that dimension.
				Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),0l,pojo.getAccountNumber());
				if(account != null &&  isShowIC ){
					Long datasetid = account.getDatasetId();
					if(IDUtils.isNotNull(datasetid)){
						boolean hasIC = AdjustHelper.isHasInternalCompany(model.getLong("id"),datasetid,hasICDataIds);
						if(hasIC){
							tempObj = detailEntry.getDynamicObject("internalcompany");
							if (tempObj != null)
								pojo.setInternalCompanyNumber(tempObj.getString("number"));
						}
					}
				}

				pojo.setDatatypeNumber(datatype.getString("number"));
				pojo.setVersionNumber(version.getString("number"));
				pojo.setChangetypeNumber(changeType.getString("number"));
				pojo.setCurrencyNumber(currency.getString("number"));
				BigDecimal adjustData = detailEntry.getBigDecimal("adjustdata");
				BigDecimal finalData = detailEntry.getBigDecimal("finaldata");
				pojo.setBillNumber(tempBill.getString("billno"));
				pojo.setAdjustdata(adjustData);
				pojo.setFinaldata(finalData);
				// Only these two bill types carry a submit value on their lines.
				if ("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
					pojo.setSubmitValue(detailEntry.getBigDecimal("submitvalue"));
				}
				pojo.setLimitBalance(detailEntry.getBigDecimal("limitbalance"));
				// A missing beyond value is read as true.
				pojo.setBeyond(Convert.toBool(detailEntry.get("beyond"), true));


				Map<String, String> dimNumbersMap = new HashMap<>(16);
				// Empty custom dimension cells are left out of both the map and the merge key.
				for (int j = 0; j < defineds.size(); j++) {
					String number = defineds.get(j).getString("number");
					DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
					if (customDimObj != null){
						dimNumbersMap.put(number, customDimObj.getString("number"));
						rowDimMembers.append("!!").append(number).append("@").append(customDimObj.getString("number"));
					}
				}
				pojo.setCustomdimMap(dimNumbersMap);
				pojo.setCustomdimMemberMap(dimNumbersMap);

				pojo.setModel(model.getLong("id"));
				pojo.setBizmodel(bizModel.getLong("id"));

				// Merging sums the adjustments and keeps the later line's final amount; the first
				// pojo stays in the list.
				if(rowDataMap.containsKey(rowDimMembers.toString())){
					CompareDataPojo dataPojo = rowDataMap.get(rowDimMembers.toString());
					BigDecimal newAdjustData = dataPojo.getAdjustdata().add(adjustData);
					dataPojo.setAdjustdata(newAdjustData);
					dataPojo.setFinaldata(finalData);
				}else{
					rowDataMap.put(rowDimMembers.toString(),pojo);
					pojos.add(pojo);
				}
				// Clears the key buffer for the next detail line.
				rowDimMembers.setLength(0);
			}
		}
		return comMap;
	}

	/**
	 * 查询需要检查的结余数据，根据同一单据去整合这些数据
	 * @param bills
	 * 	 [bill1,bill2,...]
	 * @param definedDimMap
	 * 	{billId:{customdim.number,...},...}
	 * @return
	 * 	{billNo:[CompareDataPojo,...],...}
	 */
	private static Map<String, List<CompareDataPojo>> bgmGetCheckDataByPeriodAndOrgByBatch(DynamicObject[] bills, Map<Long, List<DynamicObject>> definedDimMap) {
		// Unlike bgmgetFinalDataByPeriodAndOrgByBatch, lines are not merged, zero adjustments are
		// dropped, and the key is the bill number, so bills sharing a number share one list.
		Map<String, List<CompareDataPojo>> comMap = new HashMap<>(16);
		Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
		for (int i = 0; i < bills.length; i++) {
			DynamicObject tempBill = bills[i];
			String entityNumber = tempBill.getDataEntityType().getName();
			long billId = tempBill.getLong("id");
			String billNo = tempBill.getString("billno");
			List<CompareDataPojo> pojos = comMap.computeIfAbsent(billNo, v -> new ArrayList<CompareDataPojo>(16));
			DynamicObjectCollection detailEntrys = tempBill.getDynamicObjectCollection("adjdetailentity");
			DynamicObject version = tempBill.getDynamicObject("version");
			DynamicObject changeType = tempBill.getDynamicObject("changeType");
			DynamicObject currency = tempBill.getDynamicObject("currency");
			DynamicObject datatype = tempBill.getDynamicObject("datatype");
			DynamicObject model = tempBill.getDynamicObject("model");
			DynamicObject bizModel = tempBill.getDynamicObject("bizmodel");
			List<DynamicObject> defineds = definedDimMap.get(billId);

			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));

			String formtype = tempBill.getString("billtype");
			// Blank bill type falls back to "1" for the internal company parameter.
			if(StringUtils.isEmpty(formtype))
				formtype="1";
			boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(model.getLong("id"), formtype);

			for (DynamicObject detailEntry : detailEntrys) {
				// Zero adjustments need no check, so they never reach the adjustment value maps or
				// the check query.
				if(detailEntry.getBigDecimal("adjustdata").compareTo(BigDecimal.ZERO)==0){
					continue;
				}
				CompareDataPojo pojo = new CompareDataPojo();
				DynamicObject tempObj = detailEntry.getDynamicObject("budgetperiod");
				pojo.setPreiod(tempObj.getString("number"));
				pojo.setPreiodName(tempObj.getString("name"));
				tempObj = detailEntry.getDynamicObject("entity");
				pojo.setOrgnumber(tempObj.getString("number"));
				tempObj = detailEntry.getDynamicObject("account");
				pojo.setAccountNumber(tempObj.getString("number"));
				tempObj = detailEntry.getDynamicObject("metric");
				pojo.setMetricNumber(tempObj.getString("number"));
				if(isShowIC && pojo.getAccountNumber()!= null){
					Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),0l,pojo.getAccountNumber());
					if(account != null){
						boolean hasIC = AdjustHelper.isHasInternalCompany(model.getLong("id"),account.getDatasetId(),hasICDataIds);
						if(hasIC){
							tempObj = detailEntry.getDynamicObject("internalcompany");
							if (tempObj != null)
								pojo.setInternalCompanyNumber(tempObj.getString("number"));
						}
					}
				}
				pojo.setDatatypeNumber(datatype.getString("number"));
				pojo.setVersionNumber(version.getString("number"));
				pojo.setChangetypeNumber(changeType.getString("number"));
				pojo.setCurrencyNumber(currency.getString("number"));
				pojo.setBillNumber(tempBill.getString("billno"));
				pojo.setAdjustdata(detailEntry.getBigDecimal("adjustdata"));

				pojo.setFinaldata(detailEntry.getBigDecimal("finaldata"));
				if ("eb_adjustbill".equals(entityNumber) || "eb_adjpstbill".equals(entityNumber)) {
					pojo.setSubmitValue(detailEntry.getBigDecimal("submitvalue"));
				}
				pojo.setLimitBalance(detailEntry.getBigDecimal("limitbalance"));
				pojo.setBeyond(Convert.toBool(detailEntry.get("beyond"), true));

				Map<String, String> dimNumbersMap = new HashMap<>(16);
				for (int j = 0; j < defineds.size(); j++) {
					String number = defineds.get(j).getString("number");
					DynamicObject customDimObj = detailEntry.getDynamicObject("customdim" + (j + 1));
					if (customDimObj != null)
						dimNumbersMap.put(number, customDimObj.getString("number"));
				}
				pojo.setCustomdimMap(dimNumbersMap);
				pojo.setCustomdimMemberMap(dimNumbersMap);

				pojo.setModel(model.getLong("id"));
				pojo.setBizmodel(bizModel.getLong("id"));

				pojos.add(pojo);
			}
		}
		return comMap;
	}

	/**
	 * 解析扁平list中的维度和金额，按modelCube整理行数据
	 * @param map
	 * 	key:modelCube,value:同一modelCube的所有扁平list
	 * @param props
	 * 	扁平list的列名
	 * @param CustomDimInfo
	 * 	key:modelCube,value:自定义维信息
	 * @return
	 * 	key:modelCube,value:行数据
	 */
	private static Map<String, List<CompareDataPojo>> getFinalDataByPeriodAndOrgByBatch(Map<String, List<InfoObject>> map, List<String> props, Map<String, DynamicInfoCollection> CustomDimInfo) {
		// Parses each entityDimStr of each cube into one CompareDataPojo, using the same layouts
		// as getDimQueryListByBatch. No merging is done. Custom dimensions are keyed by control key
		// in customdimMap, which customDimsSame reads, and by dimension number in customDimMemberMap.
		Map<String, List<CompareDataPojo>> comMap = new HashMap<>(16);
		// Each cube is parsed once; the map iteration gives each cube one entry.
		for (Map.Entry<String, List<InfoObject>> entry : map.entrySet()) {
			String cube = entry.getKey();
			if (!comMap.containsKey(cube)) {
				List<CompareDataPojo> com = new ArrayList<>(16);
				for (InfoObject in : entry.getValue()) {
					List<String> entityDimStrs = (List<String>) in.getValueByPropName("entityDimStrs");
					for (int k = 0; k < entityDimStrs.size(); k++) {
						CompareDataPojo cdp = new CompareDataPojo();
						String entityDimStr = entityDimStrs.get(k);
						Map<Integer, Integer> charMap = new HashMap<>(16);
						int j = 1;
						for (int i = 0; i < entityDimStr.length(); i++) {
							if (entityDimStr.charAt(i) == '|') {
								charMap.put(j, i);
								j++;
							}
						}
						// Period, org and account are the first three '|' segments, as in
						// getDimQueryListByBatch.
						cdp.setPreiod(entityDimStr.substring(0, charMap.get(1)));
						cdp.setOrgnumber(
								entityDimStr.substring(charMap.get(1) + 1, charMap.get(2)));
						cdp.setAccountNumber(
								entityDimStr.substring(charMap.get(2) + 1, charMap.get(3)));

						DynamicInfoCollection dynamicInfoCollection = CustomDimInfo.get(cube);
						if (dynamicInfoCollection != null) {
							int z = 0;
							Map<String, String> CustomdimMap = new HashMap<>(16);
							Map<String, String> customDimMemberMap = new HashMap<>(16);
							for (InfoObject info : dynamicInfoCollection.getValues()) {
								CustomdimMap.put((String) info.getValueByPropName("controlkey"),
										entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(3 + z + 1)));
								customDimMemberMap.put((String) info.getValueByPropName("number"),
										entityDimStr.substring(charMap.get(3 + z) + 1, charMap.get(3 + z + 1)));
								z++;
							}
							cdp.setCustomdimMap(CustomdimMap);
							cdp.setCustomdimMemberMap(customDimMemberMap);
						}
						cdp.setBillNumber((String) in.getValueByPropName("billno"));
						// Amounts are read from the parenthesised part: the adjustment lies
						// between the second and third '@' and the final amount after the third.
						// For example, "(a@b@-5@95)" gives adjustment -5 and final 95.
						String money = entityDimStr.substring(entityDimStr.indexOf("(") + 1, entityDimStr.indexOf(")"));
						Map<Integer, Integer> moneyMap = new HashMap<>(16);
						int p = 1;
						for (int i = 0; i < money.length(); i++) {
							if (money.charAt(i) == '@') {
								moneyMap.put(p, i);
								p++;
							}
						}
						cdp.setAdjustdata(
								new BigDecimal(money.substring(moneyMap.get(2) + 1, moneyMap.get(3))));
						cdp.setFinaldata(
								new BigDecimal(money.substring(moneyMap.get(3) + 1, money.length())));

						String headDimStr = (String) in.getValueByPropName("headDimStr");
						Map<Integer, Integer> headDimMap = new HashMap<>(16);
						int m = 1;
						for (int i = 0; i < headDimStr.length(); i++) {
							if (headDimStr.charAt(i) == '|') {
								headDimMap.put(m, i);
								m++;
							}
						}
						// The header string splits on '|' into data type, version, year, change
						// type and currency, in that order.
						cdp.setDatatypeNumber(headDimStr.substring(0, headDimMap.get(1)));
						cdp.setVersionNumber(headDimStr.substring(headDimMap.get(1) + 1, headDimMap.get(2)));
						cdp.setYearNumber(headDimStr.substring(headDimMap.get(2) + 1, headDimMap.get(3)));
						cdp.setChangetypeNumber(headDimStr.substring(headDimMap.get(3) + 1, headDimMap.get(4)));
						cdp.setCurrencyNumber(headDimStr.substring(headDimMap.get(4) + 1, headDimStr.length()));
						// Only the model id is set from the row; the business model is not filled
						// in by this method.
						cdp.setModel(Long.parseLong(in.getValueByPropName("modelId").toString()));
						com.add(cdp);
					}
				}
				comMap.put(cube, com);
			}
		}
		return comMap;
	}

}
