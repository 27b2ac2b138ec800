/*
 * Checks budget adjustment bills before submission. Each validate method either returns true or
 * adds the bill number to errorBillNos, adds a localized message to errorTips and returns false,
 * so callers can run several checks and gather all failures. The checks cover default-view
 * membership, repeated dimension combinations, enabled business rules, conflicts with other
 * pending bills, data locks, data type against budget period, and per-group balance. The
 * pending-bill check runs getOnOrderBillDimMap, getRowDimMemberList and getErrorMsgList in turn,
 * then merges their text in validateOnOrderBill. The only shared state is the singleton and its
 * per-model ICNone cache.
 */
package kd.epm.eb.business.adjust.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * Holds no per-bill state. Every result goes into the caller's errorBillNos and errorTips
 * collections, and the icNones map is the only field that outlives a call.
 */
public class AdjustBillValidatorImpl implements IAdjustBillValidator {

	/**
	 * Shared instance returned by getInstance, so the icNones cache is shared by every caller that
	 * uses it.
	 */
	private static AdjustBillValidatorImpl instance = null;

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static AdjustBillValidatorImpl getInstance() {
		if (instance == null) {
			instance = new AdjustBillValidatorImpl();
		}
		return instance;
	}

	/**
	 * Reports each entry row whose entity or custom dimension members cannot be found in the view
	 * that the bill's business model uses for that dimension. All bad rows are collected into one
	 * tip before returning.
	 */
	@Override
	public boolean validateDimView(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips) {
		List<AdjustBillDetail> detailList = adjustBill.getDetailList();
		if (CollectionUtils.isEmpty(detailList)) {
			return true;
		}
		List<String> rowErrorList = new ArrayList<>(16);
		StringBuilder rowError = new StringBuilder();
		// A row number that appears a second time is skipped, so each row is checked and reported
		// once.
		Set<Integer> rows = new HashSet<>(detailList.size());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
		// Maps a dimension number to the view id the business model uses for it. The lookups below
		// read from it by dimension number.
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(adjustBill.getBizModel().getId());
		for (AdjustBillDetail billDetail : detailList) {
			int row = billDetail.getRow();
			if (!rows.add(row)) {
				continue;
			}
			BasicData entityObj = billDetail.getEntity();
			String entityNumber = entityObj.getNumber();
			Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
			// Looks up the entity member inside the business model's entity view. A null result
			// means the member is not in that view, and the entity's name is added to the row's
			// error text.
			Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
			if (entityMember == null) {
				rowError.append(ResManager.loadResFormat("预算组织[%1]", "AdjustBillValidator_12", "epm-eb-business", entityObj.getName())).append("、");
			}
			// Names of the custom members that were not found, joined with "|". For example,
			// missing members A and B give "A|B".
			StringBuilder customDimNames = new StringBuilder();
			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				String dimNumber = customDim.getDimNumber();
				String memberNumber = customDim.getMemberNumber();
				Long dimViewId = dimViewMap.get(dimNumber);
				Member customDimMember = modelCacheHelper.getMember(dimNumber, dimViewId, memberNumber);
				if (customDimMember == null) {
					customDimNames.append(customDim.getMemberName()).append("|");
				}
			}
			if (StringUtils.isNotEmpty(customDimNames.toString())) {
				// Removes the trailing "|" left by the loop, so "A|B|" becomes "A|B".
				customDimNames.deleteCharAt(customDimNames.lastIndexOf("|"));
				rowError.append(ResManager.loadResFormat("自定义维度组合[%1]", "AdjustBillValidator_13", "epm-eb-business", customDimNames)).append("、");
			}
			if (StringUtils.isNotEmpty(rowError.toString())) {
				// Drops the trailing "、" so the parts listed for the row read as "part1、part2".
				rowError.deleteCharAt(rowError.lastIndexOf("、"));
				String errorMsg = ResManager.loadResFormat("第%1行分录：%2不是当前默认视图的成员。", "AdjustBillValidator_14", "epm-eb-business", row + 1, rowError.toString()) + "\n";
				rowErrorList.add(errorMsg);
			}
			// Clears the shared buffer so one row's text does not leak into the next row's
			// message.
			rowError.setLength(0);
		}
		if (!rowErrorList.isEmpty()) {
			String rowErrorStr = String.join("", rowErrorList);
			String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
			errorBillNos.add(adjustBill.getBillNumber());
			errorTips.add(errorTip + rowErrorStr);
			return false;
		}
		return true;
	}

	/**
	 * When allowSameDims is true, only the adjpst bill type is checked, and repeated dimensions
	 * are an error only inside one group; every other bill type passes. When it is false, any two
	 * rows with the same dimension key fail.
	 */
	@Override
	public boolean validateRowDimSame(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, boolean allowSameDims) {
		List<AdjustBillDetail> detailList = adjustBill.getDetailList();
		if (CollectionUtils.isEmpty(detailList)) {
			return true;
		}
		if (allowSameDims) {
			String billType = adjustBill.getBillType();
			if (EbAdjBillTypeEnum.adjpst.getNumber().equals(billType)) {
				// same dimension combination is only an error when it repeats within one group
				Set<String> errorGroupNums = new HashSet<>(16);
				// Keys rows by dimension string. The values are list indexes, not getRow values,
				// which is why detailList.get(row) below is valid.
				Map<String, Set<Integer>> sameDimRowMap = getSameDimRowMap(detailList);
				for (Map.Entry<String, Set<Integer>> entry : sameDimRowMap.entrySet()) {
					Set<Integer> rows = entry.getValue();
					Set<String> groupNums = new HashSet<>(rows.size());
					// Rows 0 and 2 with equal dimensions in group "1" make group "1" an error. If
					// they sat in groups "1" and "2", no group would be flagged.
					for (int row : rows) {
						AdjustBillDetail billDetail = detailList.get(row);
						String groupNum = billDetail.getGroupNum();
						if (!groupNums.add(groupNum)) {
							errorGroupNums.add(groupNum);
						}
					}
				}
				if (errorGroupNums.isEmpty()) {
					return true;
				}
				StringBuilder rowErrorStr = new StringBuilder();
				rowErrorStr.append(ResManager.loadKDString("调剂组号：", "AdjustBillValidator_10", "epm-eb-business"));
				// Groups come from a HashSet, so their order in the message is not fixed.
				for (String groupNum : errorGroupNums) {
					rowErrorStr.append(groupNum).append("、");
				}
				// Removes the last "、" before the closing text is appended.
				rowErrorStr.deleteCharAt(rowErrorStr.lastIndexOf("、"));
				rowErrorStr.append("，");
				rowErrorStr.append(ResManager.loadKDString("存在相同的维度组合。", "AdjustBillValidator_9", "epm-eb-business"));
				String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
				errorBillNos.add(adjustBill.getBillNumber());
				errorTips.add(errorTip + rowErrorStr);
				return false;
			}
			return true;
		}
		StringBuilder rowDimMembers = new StringBuilder();
		// Rows collide when budget period, entity, account, metric, custom members and (when a
		// dataset is set) IC all match. A missing IC is keyed as "ICNone", so it matches an explicit
		// "ICNone". Rows that collide on several periods are reported once.
		Map<String, Set<Integer>> sameDimRowMap = new HashMap<>(detailList.size());
		for (AdjustBillDetail billDetail : detailList) {
			int row = billDetail.getRow();
			BasicData entityObj = billDetail.getEntity();
			BasicData accountObj = billDetail.getAccount();
			BasicData metricObj = billDetail.getMetric();
			String entityNumber = entityObj.getNumber();
			String accountNumber = accountObj.getNumber();
			String metricNumber = metricObj.getNumber();
			// A missing IC is keyed as ICNone. The IC part is appended only when the row has a
			// dataset id.
			String icNumber = billDetail.getIc() == null ? "ICNone" : billDetail.getIc().getNumber();
			// The key has the form "dim@member" with parts joined by "!!". Custom dimensions
			// follow in list order, so two rows match only when their custom dimensions also come
			// in the same order.
			rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(billDetail.getBudgetPeriod().getNumber())
					.append("!!").append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber)
					.append("!!").append(SysDimensionEnum.Account.getNumber()).append("@")
					.append(accountNumber).append("!!").append(SysDimensionEnum.Metric.getNumber())
					.append("@").append(metricNumber);
			if (IDUtils.isNotNull(billDetail.getDatasetId())) {
				rowDimMembers.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
			}
			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				String dimNumber = customDim.getDimNumber();
				String memberNumber = customDim.getMemberNumber();
				rowDimMembers.append("!!").append(dimNumber).append("@").append(memberNumber);
			}
			// Groups rows by the key they share, using getRow numbers for the message.
			Set<Integer> rows = sameDimRowMap.computeIfAbsent(rowDimMembers.toString(), v -> new HashSet<>(16));
			rows.add(row);
			rowDimMembers.setLength(0);
		}
		Set<String> rowErrorList = new LinkedHashSet<>(16);
		StringBuilder rowError = new StringBuilder();
		for (Map.Entry<String, Set<Integer>> entry : sameDimRowMap.entrySet()) {
			Set<Integer> rows = entry.getValue();
			// A key held by a single row is not a duplicate and produces no text.
			if (rows.size() > 1) {
				rowError.append(ResManager.loadKDString("第", "AdjustBillValidator_0", "epm-eb-business"));
				for (int i : rows) {
					// Shown row numbers are row + 1, so rows 0 and 3 read as "1、4".
					rowError.append(i + 1).append("、");
				}
				rowError.deleteCharAt(rowError.lastIndexOf("、"));
				rowError.append(ResManager.loadKDString("行分录，存在相同的维度组合。", "AdjustBillValidator_1", "epm-eb-business"));
				rowErrorList.add(rowError.toString());
				rowError.setLength(0);
			}
		}
		if (!rowErrorList.isEmpty()) {
			String rowErrorStr = String.join("", rowErrorList);
			String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
			errorBillNos.add(adjustBill.getBillNumber());
			errorTips.add(errorTip + rowErrorStr);
			return false;
		}
		return true;
	}

	/**
	 * Builds a full cell coordinate for each row from the bill header, the row's dimensions and
	 * the given audit trail. Each cell is passed to RuleFindService, and every row that hits an
	 * enabled business rule is reported.
	 */
	@Override
	public boolean validateDimRule(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, String auditTrail) {
		BasicData changeType = adjustBill.getChangeType();
		BasicData dataType = adjustBill.getDataType();
		BasicData currency = adjustBill.getCurrency();
		BasicData version = adjustBill.getVersion();
		// Without change type, data type, currency and version no full cell can be built, so the
		// whole check is skipped and the bill passes.
		if (changeType == null || dataType == null || currency == null || version == null) {
			return true;
		}
		RuleFindService ruleFindService = RuleFindService.getInstance();
		Long modelId = adjustBill.getModel().getId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(adjustBill.getBizModel().getId());
		List<AdjustBillDetail> detailList = adjustBill.getDetailList();
		List<String> rowErrorList = new ArrayList<>(16);
		for (AdjustBillDetail billDetail : detailList) {
			BasicData budgetPeriod = billDetail.getBudgetPeriod();
			BasicData entity = billDetail.getEntity();
			BasicData account = billDetail.getAccount();
			BasicData metric = billDetail.getMetric();
			// A row missing period, entity, account or metric is skipped rather than failed.
			if (budgetPeriod == null || entity == null || account == null || metric == null) {
				continue;
			}
			int row = billDetail.getRow();
			Long datasetId = billDetail.getDatasetId();
			Map<String, String> cellMap = new HashMap<>(16);
			cellMap.put(SysDimensionEnum.ChangeType.getNumber(), changeType.getNumber());
			cellMap.put(SysDimensionEnum.DataType.getNumber(), dataType.getNumber());
			cellMap.put(SysDimensionEnum.Currency.getNumber(), currency.getNumber());
			cellMap.put(SysDimensionEnum.Version.getNumber(), version.getNumber());
			cellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetPeriod.getNumber());
			cellMap.put(SysDimensionEnum.Entity.getNumber(), entity.getNumber());
			cellMap.put(SysDimensionEnum.Account.getNumber(), account.getNumber());
			cellMap.put(SysDimensionEnum.Metric.getNumber(), metric.getNumber());
			cellMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
			StringBuilder customDimNames = new StringBuilder();
			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				// Custom dimensions take part both in the cell lookup and in the names shown in
				// the message.
				cellMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
				customDimNames.append(customDim.getMemberName()).append("|");
			}
			if (StringUtils.isNotEmpty(customDimNames.toString())) {
				customDimNames.deleteCharAt(customDimNames.lastIndexOf("|"));
			}
			// The IC coordinate is added only when the model and dataset carry the internal
			// company dimension. A row without an IC then uses the ICNone member.
			if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
				if (billDetail.getIc() == null) {
					cellMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
				} else {
					cellMap.put(SysDimensionEnum.InternalCompany.getNumber(), billDetail.getIc().getNumber());
				}
			}
			// Returns true when an enabled rule covers this cell within the business model's
			// views.
			boolean hasRule = ruleFindService.checkCellDetailHasRule(modelId, datasetId, cellMap,dimViewMap);
			if (hasRule) {
				String errorMsg;
				// Chooses the message with the custom dimension part only when the row has custom
				// members.
				if (StringUtils.isNotEmpty(customDimNames.toString())) {
					errorMsg = ResManager.loadResFormat("第%1行：预算期间“%2”、组织“%3”、科目“%4”、度量“%5”、自定义维度组合“%6”，存在启用的业务规则，不允许进行调整。"
							, "AdjustBillValidator_7", "epm-eb-business", row + 1, billDetail.getBudgetPeriod().getName(), billDetail.getEntity().getName(),
							billDetail.getAccount().getName(), billDetail.getMetric().getName(), customDimNames) + "\n";
				} else {
					errorMsg = ResManager.loadResFormat("第%1行：预算期间“%2”、组织“%3”、科目“%4”、度量“%5”，存在启用的业务规则，不允许进行调整。", "AdjustBillValidator_8", "epm-eb-business"
							, row + 1, billDetail.getBudgetPeriod().getName(), billDetail.getEntity().getName(),
							billDetail.getAccount().getName(), billDetail.getMetric().getName(), customDimNames) + "\n";
				}
				rowErrorList.add(errorMsg);
			}
		}
		if (!rowErrorList.isEmpty()) {
			String billNo = adjustBill.getBillNumber();
			String billType = adjustBill.getBillType();
			// Resolves the bill type to its display name for the header line of the tip.
			String billTypeName = EbAdjBillTypeEnum.getEnum(billType).getName();
			errorBillNos.add(billNo);
			String rowErrorStr = String.join("", rowErrorList);
			String errorTip = ResManager.loadResFormat("%1【%2】分录", "AdjustBillValidator_6", "epm-eb-business", billTypeName, billNo) + "\n";
			errorTips.add(errorTip + rowErrorStr);
			return false;
		}
		return true;
	}

	/**
	 * Caches, for each model id, the internal company member numbered ICNone. It is filled by
	 * getICNone on a miss and by putICNone whenever a bill row already carries that member.
	 */
	private Map<Long, BasicData> icNones = new ConcurrentHashMap<>(16);
	/**
	 * On the first call for a model, queries the internal company member tree for the member
	 * numbered ICNone and caches it. Later calls return the cached object without querying.
	 */
	public BasicData getICNone(long modelId) {
		if (!icNones.containsKey(modelId)) {
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			qfBuilder.and("number", "=", "ICNone");
			DynamicObject icObject = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id,number,name", qfBuilder.toArray());
			BasicData ic = new BasicData();
			ic.setId(icObject.getLong("id"));
			ic.setName(icObject.getString("name"));
			ic.setNumber(icObject.getString("number"));
			// Goes through putICNone, which accepts the object because its number was filtered to
			// ICNone.
			putICNone(modelId, ic);
		}
		return icNones.get(modelId);
	}

	/**
	 * Ignores a null object or one whose number is not ICNone, so the cache holds only ICNone
	 * members.
	 */
	public void putICNone(long modelId, BasicData icNone) {
		if (icNone == null || !"ICNone".equals(icNone.getNumber())) {
			return;
		}
		icNones.put(modelId, icNone);
	}

	@Override
	public boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, Set<Long> selectBillIds, boolean checkOnOrder) {
		// The on-order check runs only when checkOnOrder is true. Otherwise every bill passes.
		if (!checkOnOrder) {
			return true;
		}
		List<AdjustBillDetail> detailList = adjustBill.getDetailList();
		if (CollectionUtils.isEmpty(detailList)) {
			return true;
		}
		// Each entry has the form
		// "periodName=row!!entity!!account!!metric!!customDims!!billType!!billNo", optionally
		// followed by "!!icName". It appears only when a row of this bill matches a row of another
		// pending bill.
		List<String> errorMsgList = getErrorMsgList(adjustBill, selectBillIds);
		if (errorMsgList.isEmpty()) {
			return true;
		}
		// merge the period names of entries that differ only in period
		Map<String, String> errorMap = new LinkedHashMap<>(errorMsgList.size());
		for (String errorInfo : errorMsgList) {
			// Text before the first "=" is the period name and the rest is the key. For example,
			// "P1=3!!E!!A!!M!!!!adjust!!B1" and "P2=3!!E!!A!!M!!!!adjust!!B1" merge into one entry
			// with periods "P1,P2".
			String periodName = errorInfo.split("=")[0];
			String rowDims = errorInfo.split("=")[1];
			if (errorMap.containsKey(rowDims)) {
				periodName = errorMap.get(rowDims) + "," + periodName;
			}
			errorMap.put(rowDims, periodName);
		}
		List<String> errorInfoList = new ArrayList<>(errorMsgList.size());
		for (Map.Entry<String, String> entry : errorMap.entrySet()) {
			String rowDims = entry.getKey();
			// row!!entity!!account!!metric!!customDims!!billType!!billNo[!!icName]
			String[] rowDimArr = rowDims.split("!!");
			String periodName = entry.getValue();
			// Index 5 is the other bill's type code and index 6 is its number, as laid out by
			// getErrorMsgList.
			String billType = rowDimArr[5];
			String billTypeName = EbAdjBillTypeEnum.getEnum(billType).getName();
			String errorInfo;
			// An IC name exists only as an eighth part. An empty custom-dimension part stays at
			// index 4 because split drops only trailing empty strings.
			if (rowDimArr.length > 7 && StringUtils.isNotEmpty(rowDimArr[7])) {
				// When the custom-dimension part is empty, the shorter message without it is used.
				if (StringUtils.isNotEmpty(rowDimArr[4])) {
					errorInfo = ResManager.loadResFormat("第%1行：预算期间“%2”、组织“%3”、科目“%4”、度量“%5”、往来组织“%6”、自定义维度组合“%7”"
									+ "，已存在未审核的“%8”“%9”，请等待单据处理完成后再提交。", "AdjustBillValidator_18", "epm-eb-business"
							, rowDimArr[0], periodName, rowDimArr[1], rowDimArr[2], rowDimArr[3], rowDimArr[7], rowDimArr[4], billTypeName, rowDimArr[6])
							+ "\n";
				} else {
					errorInfo = ResManager.loadResFormat("第%1行：预算期间“%2”、组织“%3”、科目“%4”、度量“%5”、往来组织“%6”"
									+ "，已存在未审核的%7“%8”，请等待单据处理完成后再提交。", "AdjustBillValidator_19", "epm-eb-business"
							, rowDimArr[0], periodName, rowDimArr[1], rowDimArr[2], rowDimArr[3], rowDimArr[7], billTypeName, rowDimArr[6])
							+ "\n";
				}
			} else {
				if (StringUtils.isNotEmpty(rowDimArr[4])) {
					errorInfo = ResManager.loadResFormat("第%1行：预算期间“%2”、组织“%3”、科目“%4”、度量“%5”、自定义维度组合“%6”"
							+ "，已存在未审核的“%7”“%8”，请等待单据处理完成后再提交。", "AdjustBillValidator_4", "epm-eb-business"
							, rowDimArr[0], periodName, rowDimArr[1], rowDimArr[2], rowDimArr[3], rowDimArr[4], billTypeName, rowDimArr[6])
							+ "\n";
				} else {
					errorInfo = ResManager.loadResFormat("第%1行：预算期间“%2”、组织“%3”、科目“%4”、度量“%5”"
							+ "，已存在未审核的%6“%7”，请等待单据处理完成后再提交。", "AdjustBillValidator_5", "epm-eb-business"
							, rowDimArr[0], periodName, rowDimArr[1], rowDimArr[2], rowDimArr[3], billTypeName, rowDimArr[6])
							+ "\n";
				}
			}
			errorInfoList.add(errorInfo);
		}
		if (!errorInfoList.isEmpty()) {
			String currBillType = adjustBill.getBillType();
			String billTypeName = EbAdjBillTypeEnum.getEnum(currBillType).getName();
			String currBillNo = adjustBill.getBillNumber();
			String rowErrorStr = String.join("", errorInfoList);
			// Heads the tip with the current bill's type name and number, followed by one line per
			// conflicting row.
			String errorTip = ResManager.loadResFormat("%1【%2】分录", "AdjustBillValidator_6", "epm-eb-business", billTypeName, currBillNo) + "\n";
			errorBillNos.add(currBillNo);
			errorTips.add(errorTip + rowErrorStr);
			return false;
		}
		return true;
	}

	/**
	 * Builds the same dimension key as validateRowDimSame and groups rows by it. Each row is
	 * stored by its position in detailList, so callers can index the list directly.
	 */
	private Map<String, Set<Integer>> getSameDimRowMap(List<AdjustBillDetail> detailList) {
		StringBuilder rowDimMembers = new StringBuilder();
		Map<String, Set<Integer>> sameDimRowMap = new HashMap<>(detailList.size());
		for (int i = 0; i < detailList.size(); i++) {
			AdjustBillDetail billDetail = detailList.get(i);
			BasicData periodObj = billDetail.getBudgetPeriod();
			BasicData entityObj = billDetail.getEntity();
			BasicData accountObj = billDetail.getAccount();
			BasicData metricObj = billDetail.getMetric();
			String periodNumber = periodObj.getNumber();
			String entityNumber = entityObj.getNumber();
			String accountNumber = accountObj.getNumber();
			String metricNumber = metricObj.getNumber();
			String icNumber = billDetail.getIc() == null ? "ICNone" : billDetail.getIc().getNumber();
			rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@")
					.append(periodNumber).append("!!").append(SysDimensionEnum.Entity.getNumber())
					.append("@").append(entityNumber).append("!!").append(SysDimensionEnum.Account.getNumber())
					.append("@").append(accountNumber).append("!!").append(SysDimensionEnum.Metric.getNumber())
					.append("@").append(metricNumber);
			if (IDUtils.isNotNull(billDetail.getDatasetId())) {
				rowDimMembers.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@").append(icNumber);
			}
			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				String dimNumber = customDim.getDimNumber();
				String memberNumber = customDim.getMemberNumber();
				rowDimMembers.append("!!").append(dimNumber).append("@").append(memberNumber);
			}
			Set<Integer> rows = sameDimRowMap.computeIfAbsent(rowDimMembers.toString(), v -> new HashSet<>(16));
			rows.add(i);
			rowDimMembers.setLength(0);
		}
		return sameDimRowMap;
	}

	/**
	 * Compares every row of the current bill against every row of each other pending bill,
	 * ignoring row numbers. Each match becomes a name-based entry for validateOnOrderBill to
	 * format.
	 */
	private List<String> getErrorMsgList(AdjustBill adjustBill, Set<Long> selectBillIds) {
		List<String> errorMsgList = new ArrayList<>(16);
		// Whether the internal company is shown for this model and bill type. This decides if IC
		// takes part in the keys and in the message.
		boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(adjustBill.getModel().getId(), adjustBill.getBillType());
		// Caches, for each dataset id, whether it carries the internal company. It is shared by
		// the key builds for this bill and for every other bill below.
		Map<Long, Boolean> hasICDataSetIds = new HashMap<>(16);
		Map<String, Set<String>> onOrderBillDimMap = getOnOrderBillDimMap(adjustBill, selectBillIds, hasICDataSetIds, isShowIC);
		if (onOrderBillDimMap.isEmpty()) {
			return errorMsgList;
		}
		// The current bill's keys are prefixed with "row+1!!". The other bills' keys have no
		// prefix.
		Set<String> currRowDimMemberList = getRowDimMemberList(adjustBill, true, hasICDataSetIds, isShowIC);
		for (String currRowDimMember : currRowDimMemberList) {
			for (Map.Entry<String, Set<String>> onOrderBillDimEntry : onOrderBillDimMap.entrySet()) {
				String key = onOrderBillDimEntry.getKey();
				Set<String> rowDimMemberList = onOrderBillDimEntry.getValue();
				for (String rowDimMember : rowDimMemberList) {
					// strip the leading row number before comparing with the other bill's rows
					String currRowDimMembers = currRowDimMember.substring(currRowDimMember.indexOf("!!") + 2);
					if (currRowDimMembers.equals(rowDimMember)) {
						String[] keyArr = key.split("#");
						String billType = keyArr[0];
						String billNo = keyArr[1];
						String[] rowDimArr = currRowDimMember.split("!!");
						// The row is already one-based because getRowDimMemberList appended row +
						// 1.
						int row = Integer.parseInt(rowDimArr[0]);
						String[] periodArr = rowDimArr[1].split("@");
						String[] entityArr = rowDimArr[2].split("@");
						String[] accountArr = rowDimArr[3].split("@");
						String[] metricArr = rowDimArr[4].split("@");
						// Each part is "dim@number=name": split on "@" gives "number=name", and
						// the text after "=" is the display name.
						String periodName = periodArr[1].split("=")[1];
						String entityName = entityArr[1].split("=")[1];
						String accountName = accountArr[1].split("=")[1];
						String metricName = metricArr[1].split("=")[1];
						StringBuilder customDimNames = new StringBuilder();
						String icName = null;
						// Parts from index 5 on are the optional IC part followed by custom
						// dimensions, because getRowDimMemberList appends IC before the custom
						// dimensions.
						if (rowDimArr.length > 5) {
							for (int i = 5; i < rowDimArr.length; i++) {
								String[] customDimArr = rowDimArr[i].split("=");
								String customDimName = customDimArr[1];
								// The IC part is told apart by its dimension number. Its name is
								// kept only when IC is shown, otherwise it is neither named nor
								// listed with the custom dimensions.
								if (SysDimensionEnum.InternalCompany.getNumber().equals(customDimArr[0].split("@")[0])) {
									if (isShowIC) {
										icName = customDimName;
									}
								} else {
									customDimNames.append(customDimName).append("|");
								}
							}
						}
						if (StringUtils.isNotEmpty(customDimNames.toString())) {
							customDimNames.deleteCharAt(customDimNames.lastIndexOf("|"));
						}
						StringBuilder errorMsg = new StringBuilder();
						// Lays out the entry that validateOnOrderBill splits on "=" and "!!".
						errorMsg.append(periodName).append("=").append(row).append("!!").append(entityName).append("!!")
								.append(accountName).append("!!").append(metricName).append("!!").append(customDimNames).append("!!")
								.append(billType).append("!!").append(billNo);
						if (icName != null) {
							errorMsg.append("!!").append(icName);
						}
						// Skips an identical entry, for example when two rows of the other bill
						// have the same dimensions.
						if (!errorMsgList.contains(errorMsg.toString())) {
							errorMsgList.add(errorMsg.toString());
						}
					}
				}
			}
		}
		return errorMsgList;
	}

	/**
	 * Collects the dimension keys of other bills that share this bill's model, business model,
	 * data type, version, change type and currency. It returns them keyed as
	 * "billType#billNumber".
	 */
	private Map<String, Set<String>> getOnOrderBillDimMap(AdjustBill adjustBill, Set<Long> selectBillIds, Map<Long, Boolean> hasICDataSetIds, boolean isShowIC) {
		QFBuilder qFilter = new QFBuilder("model", "=", adjustBill.getModel().getId());
		qFilter.add("bizmodel", "=", adjustBill.getBizModel().getId());
		qFilter.add("datatype", "=", adjustBill.getDataType().getId());
		qFilter.add("version", "=", adjustBill.getVersion().getId());
		qFilter.add("changetype", "=", adjustBill.getChangeType().getId());
		qFilter.add("currency", "=", adjustBill.getCurrency().getId());
		// Only bills in submit or auditing status count as pending.
		qFilter.add("billstatus", "in", new String[]{AdjustBillStateEnum.SUBMIT.getShortNumber(), AdjustBillStateEnum.AUDITING.getShortNumber()});
		Map<Object, DynamicObject> onOrderBillMap = BusinessDataServiceHelper.loadFromCache("bgm_adjustbill", qFilter.toArray());
		// Selected bills with the same header are added whatever their status. A selected bill
		// already loaded replaces the entry under the same key.
		if (CollectionUtils.isNotEmpty(selectBillIds)) {
			QFBuilder qFilterV = new QFBuilder("id", "in", selectBillIds);
			qFilterV.add("model", "=", adjustBill.getModel().getId());
			qFilterV.add("bizmodel", "=", adjustBill.getBizModel().getId());
			qFilterV.add("datatype", "=", adjustBill.getDataType().getId());
			qFilterV.add("version", "=", adjustBill.getVersion().getId());
			qFilterV.add("changetype", "=", adjustBill.getChangeType().getId());
			qFilterV.add("currency", "=", adjustBill.getCurrency().getId());
			Map<Object, DynamicObject> selectedBillMap = BusinessDataServiceHelper.loadFromCache("bgm_adjustbill", qFilterV.toArray());
			onOrderBillMap.putAll(selectedBillMap);
		}
		Map<String, Set<String>> onOrderBillDimMap = new HashMap<>(onOrderBillMap.size());
		for (Map.Entry<Object, DynamicObject> billEntry : onOrderBillMap.entrySet()) {
			DynamicObject billObj = billEntry.getValue();
			String billType = billObj.getString("billtype");
			String billNumber = billObj.getString("billno");
			// The current bill is excluded by bill number so it does not match itself.
			if (billNumber.equals(adjustBill.getBillNumber())) {
				continue;
			}
			// Converts each stored bill so its rows can be keyed the same way as the current bill.
			AdjustBill onOrderBill = AdjustBillConvertor.dynamic2AdjustBill(billObj, false);
			Set<String> rowDimMemberSet = getRowDimMemberList(onOrderBill, false, hasICDataSetIds, isShowIC);
			onOrderBillDimMap.put(billType + "#" + billNumber, rowDimMemberSet);
		}
		return onOrderBillDimMap;
	}

	/**
	 * Builds one key per row, made of "dim@number=name" parts joined by "!!". Period, entity,
	 * account and metric come first, then an optional IC part, then the custom dimensions.
	 */
	private Set<String> getRowDimMemberList(AdjustBill adjustBill, boolean containRow, Map<Long, Boolean> hasICDataSetIds, boolean isShowIC) {
		List<AdjustBillDetail> detailList = adjustBill.getDetailList();
		if (CollectionUtils.isEmpty(detailList)) {
			return Sets.newHashSet();
		}
		StringBuilder rowDimMembers = new StringBuilder();
		Set<String> rowDimMemberSet = new LinkedHashSet<>(detailList.size());
		for (AdjustBillDetail billDetail : detailList) {
			int row = billDetail.getRow();
			BasicData periodObj = billDetail.getBudgetPeriod();
			BasicData entityObj = billDetail.getEntity();
			BasicData accountObj = billDetail.getAccount();
			BasicData metricObj = billDetail.getMetric();
			String periodNumber = periodObj.getNumber();
			String periodName = periodObj.getName();
			String entityNumber = entityObj.getNumber();
			String entityName = entityObj.getName();
			String accountNumber = accountObj.getNumber();
			String accountName = accountObj.getName();
			String metricNumber = metricObj.getNumber();
			String metricName = metricObj.getName();
			if (containRow) {
				// The row prefix is added only for the current bill, so its keys can be matched
				// against other bills after the prefix is stripped.
				rowDimMembers.append(row + 1).append("!!");
			}
			// An ICNone member found on a row is cached for the model, which spares getICNone a
			// query later.
			if (billDetail.getIc() != null && "ICNone".equals(billDetail.getIc().getNumber())) {
				putICNone(adjustBill.getModel().getId(), billDetail.getIc());
			}
			rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("=").append(periodName)
					.append("!!").append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("=").append(entityName)
					.append("!!").append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("=").append(accountName)
					.append("!!").append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber).append("=").append(metricName);
			// The IC part is added when IC is shown, or when the row has an IC other than ICNone.
			// With IC hidden, a row on ICNone and a row with no IC produce the same key.
			if (isShowIC || (billDetail.getIc() != null && !"ICNone".equals(billDetail.getIc().getNumber()))) {
				BasicData ic = billDetail.getIc();
				// A row without an IC in a dataset that has the internal company is keyed as
				// ICNone. This makes it equal to a row that names ICNone explicitly.
				if (ic == null && AdjustHelper.isHasInternalCompany(adjustBill.getModel().getId(), billDetail.getDatasetId(), hasICDataSetIds)) {
					ic = getICNone(adjustBill.getModel().getId());
				}
				if (ic != null) {
					rowDimMembers.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@")
							.append(ic.getNumber()).append("=").append(ic.getName());
				}
			}
			List<CustomDim> customDimList = billDetail.getCustomDimList();
			for (CustomDim customDim : customDimList) {
				String dimNumber = customDim.getDimNumber();
				String memberNumber = customDim.getMemberNumber();
				String memberName = customDim.getMemberName();
				rowDimMembers.append("!!").append(dimNumber).append("@").append(memberNumber).append("=").append(memberName);
			}
			// The LinkedHashSet keeps row order and drops repeated keys.
			rowDimMemberSet.add(rowDimMembers.toString());
			rowDimMembers.setLength(0);
		}
		return rowDimMemberSet;
	}

	/**
	 * Checks each distinct entity, period, version, data type and audit trail combination of the
	 * bill against the business model's data lock checker. It stops at the first locked
	 * combination.
	 */
	@Override
	public boolean validateDimLock(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, String auditTrail) {
		IDataLockChecker checker = DataLockService.getInstance().getCheckerByBizModel(adjustBill.getModel().getId(), adjustBill.getBizModel().getId());
		List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();
		Set<String> dimMemSet = new HashSet<>(16);
		for (AdjustBillDetail detail: adjustBillDetailList) {
			Map<String, String> dimMemMap = new HashMap<>(16);
			dimMemMap.put(SysDimensionEnum.Version.getNumber(), adjustBill.getVersion().getNumber());
			dimMemMap.put(SysDimensionEnum.DataType.getNumber(), adjustBill.getDataType().getNumber());
			dimMemMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
			dimMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), detail.getBudgetPeriod().getNumber());
			dimMemMap.put(SysDimensionEnum.Entity.getNumber(), detail.getEntity().getNumber());

			StringBuilder dimMemStr = new StringBuilder();
			// Comma-separated "dim=member" text. It is used both to skip repeated combinations and
			// to show the locked data in the message.
			dimMemStr.append(SysDimensionEnum.Entity.getNumber()).append("=").append(detail.getEntity().getNumber()).append(",");
			dimMemStr.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("=").append(detail.getBudgetPeriod().getNumber()).append(",");
			dimMemStr.append(SysDimensionEnum.Version.getNumber()).append("=").append(adjustBill.getVersion().getNumber()).append(",");
			dimMemStr.append(SysDimensionEnum.DataType.getNumber()).append("=").append(adjustBill.getDataType().getNumber()).append(",");
			dimMemStr.append(SysDimensionEnum.AuditTrail.getNumber()).append("=").append(auditTrail);
			// Rows that differ only in account, metric or custom dimensions share the same lock
			// coordinates and are checked only once.
			if (!dimMemSet.add(dimMemStr.toString())) {
				continue;
			}
			boolean isDataLock = checker.isDataLock(dimMemMap);
			if (isDataLock) {
				errorBillNos.add(adjustBill.getBillNumber());
				String errorTip = ResManager.loadResFormat("提交失败，当前数据%1为已锁定数据。", "AdjustBillValidator_16", "epm-eb-business", dimMemStr.toString());
				errorTips.add(errorTip);
				// Only the first locked combination is reported. Unlike the other checks, this tip
				// has no bill-number prefix.
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks every row's budget period against the set of period numbers allowed for the bill's
	 * data type. An empty set means no restriction, and the bill passes.
	 */
	@Override
	public boolean validateDataTypeAndPeriod(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips) {
		String dataTypeNumber = adjustBill.getDataType().getNumber();
		Set<String> periodNumbers = AdjustHelper.getBudgetPeriodNumbers(adjustBill.getModel().getId(), dataTypeNumber);
		if (CollectionUtils.isNotEmpty(periodNumbers)) {
			List<AdjustBillDetail> adjustBillDetailList = adjustBill.getDetailList();
			for (AdjustBillDetail detail: adjustBillDetailList) {
				String periodNumber = detail.getBudgetPeriod().getNumber();
				if (!periodNumbers.isEmpty() && !periodNumbers.contains(periodNumber)) {
					// The first ten characters of the data type number are shown as the prefix the
					// period must reach.
					String periodPrefix = dataTypeNumber.substring(0, 10);
					errorBillNos.add(adjustBill.getBillNumber());
					String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
					String errorMsg = ResManager.loadResFormat("提交失败，预算期间和滚动预算下的数据类型需匹配，数据类型的内码前缀为：%1，预算期间需大于等于%1。"
							, "AdjustBillValidator_17", "epm-eb-business", periodPrefix);
					errorTips.add(errorTip + errorMsg);
					// Stops at the first row whose period is outside the allowed set.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Groups the rows by group number and requires each group's adjustment amounts to net to zero
	 * within toleranceValue. Bills of the adjust type are not checked.
	 */
	@Override
	public boolean validateAdjustGroupBalance(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorTips, BigDecimal toleranceValue) {
		String billType = adjustBill.getBillType();
		if (EbAdjBillTypeEnum.adjust.getNumber().equals(billType)) {
			return true;
		}
		List<AdjustBillDetail> detailList = adjustBill.getDetailList();
		if (CollectionUtils.isEmpty(detailList)) {
			return true;
		}
		Map<String, List<BigDecimal>> groupAdjustDataMap = new HashMap<>(16);
		for (AdjustBillDetail detail : detailList) {
			String groupNum = detail.getGroupNum();
			// Rows with the same group number form one group, and their amounts are summed below.
			List<BigDecimal> adjustDataList = groupAdjustDataMap.computeIfAbsent(groupNum, v -> new ArrayList<>(16));
			adjustDataList.add(detail.getAdjustData());
		}
		for (Map.Entry<String, List<BigDecimal>> entry : groupAdjustDataMap.entrySet()) {
			String groupNum = entry.getKey();
			List<BigDecimal> adjustDataList = entry.getValue();
			BigDecimal sumData = BigDecimal.ZERO;
			for (BigDecimal adjustData : adjustDataList) {
				sumData = sumData.add(adjustData);
			}
			// A group fails only when its net is non-zero and its absolute value exceeds the
			// tolerance. For example, amounts 100 and -99.5 net to 0.5, which passes with
			// tolerance 1 and fails with tolerance 0.1.
			if (sumData.compareTo(BigDecimal.ZERO) != 0 && sumData.abs().compareTo(toleranceValue) > 0) {
				errorBillNos.add(adjustBill.getBillNumber());
				String errorTip = ResManager.loadResFormat("单据（%1）", "AdjustBillValidator_2", "epm-eb-business", adjustBill.getBillNumber());
				String errorMsg = ResManager.loadResFormat("提交失败，第%1组数据调整不平衡。", "AdjustBillValidator_20", "epm-eb-business", groupNum);
				errorTips.add(errorTip + errorMsg);
				// Only the first unbalanced group found is reported. Groups come from a HashMap,
				// so which one is found first is not fixed.
				return false;
			}
		}
		return true;
	}

}
