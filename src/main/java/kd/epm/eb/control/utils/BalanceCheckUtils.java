/*
 * Combines budget balance-check amounts across periods and up the account tree. Amounts sit in
 * maps keyed by data keys whose parts are split by "!" (member keys) or "@" (group keys).
 * getPeriodKey and the group loops split each key into its period part and the rest, so every
 * period of one member combination lands in one period map. The sum methods then rewrite each
 * entry in place, adding other periods' amounts by the first control param's add-up setting, and
 * carry occupation flags into hasOccMemberKeys. calcParentAmount rolls leaf amounts into parent
 * keys and fills an EB flag map, the same shapes calcSumPeriodAmount takes as parentAmends and
 * isEBByModelMap; the remaining helpers set precision and occupation on params, list EB model ids
 * and pick one param's per-period amounts.
 */
package kd.epm.eb.control.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.PeriodUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 余额校验
 */
public class BalanceCheckUtils {
	
	private static final Log log = LogFactory.getLog(BalanceCheckUtils.class);

	
	/**
	 * Rewrites each mergeAmends value into the period-combined amount its param asks for, in three
	 * passes: index parentAmends by member combination and period, add entries for periods missing
	 * from mergeAmends, then sum other periods into every entry. mergeAmends, isEBByModelMap and
	 * hasOccMemberKeys are changed in place; controlParamMap is only read, and params for
	 * generated keys go into a private copy.
	 */
	public static void calcSumPeriodAmount(LogStats stats, @NotNull Map<String, BigDecimal> mergeAmends,@NotNull Map<String, BigDecimal> parentAmends, @NotNull Map<String,List<IControlParam>> controlParamMap,Map<String,Boolean> isEBByModelMap,@NotNull Set<String> hasOccMemberKeys) {
		// With nothing to combine it returns before any map is touched, so mergeAmends keeps its
		// values.
		if (mergeAmends.isEmpty() || controlParamMap.isEmpty()) {
			return;
		}
		Map<String, String[]> memberKeyMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
		Map<String, Map<String, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
		// Pass one indexes parentAmends, not mergeAmends, so in pass three a key's own value is
		// replaced by its parentAmends amount whenever one exists for its current period.
		for (Map.Entry<String, BigDecimal> entry : parentAmends.entrySet()) {
			String dataKey = entry.getKey();
			// memberKeyMap caches each key's split: [0] is the key without period parts, [1] the
			// period text; a key missing from isEBByModelMap is split as non-EB.
			String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey, f -> getPeriodKey(dataKey, Boolean.TRUE.equals(isEBByModelMap.get(dataKey))));
			// A TreeMap ordered by String::compareTo keeps periods in lexical order; the add-up
			// rules below also compare period numbers as strings.
			Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0],f -> new TreeMap<>(String::compareTo));
			periodMap.put(periodKeys[1], entry.getValue());
		}
		BgControlLogUtils.infoThread(stats,true, () -> "memberKeyMap:" + JSON.toJSONString(memberKeyMap));
		BgControlLogUtils.infoThread(stats,true, () -> "itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));
		// fill in the periods missing from mergeAmends
		Map<String, BigDecimal> addMap = new HashMap<>(parentAmends.size());
		// Copy so params can be registered for generated keys without changing the caller's map;
		// pass three reads this copy, not controlParamMap.
		Map<String, List<IControlParam>> _controlParamMap = new HashMap<>(controlParamMap);
		String periodDimNumber = null;
		// Pass two iterates mergeAmends but gathers new keys in addMap, because adding to
		// mergeAmends while walking its entry set would break the iteration.
		for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
			String dataKey = entry.getKey();
			Boolean isEb = isEBByModelMap.get(dataKey);
			List<IControlParam> controlParams = controlParamMap.get(dataKey);
			if(controlParams==null || controlParams.isEmpty()) {
				continue;
			}
			// Only the first param of each list decides the rules for its key, here and in pass
			// three.
			IControlParam controlParam = controlParams.get(0);
			if (controlParam.getSetting() == null) {
				continue;
			}
			// A current-period-only setting never needs other periods, so no sibling keys are
			// generated for it.
			if (controlParam.getSetting().isCurrPeriod()) {
				continue;
			}
			String[] periodKeys = memberKeyMap.get(dataKey);
			if (periodKeys == null) {
				continue;
			}
			Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
			if (periodMap == null) {
				continue;
			}
			String currPeriodNumber = periodKeys[1];
			// EB models hold the period in a Period part, other models in a BudgetPeriod part; the
			// prefix is used below to swap the period inside the key.
			if(controlParam.getBizModel().isEBByModel()) {
				periodDimNumber = SysDimensionEnum.Period.getNumber()+"_";
			}else {
				periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber()+"_";
			}
			// For accumulating params calcHasPeriods runs before getHasActualPeriods is read in
			// the loop below.
			if(controlParam.isAddup()) {
				controlParam.calcHasPeriods();
			}
			List<List<String>> bgPeriods = controlParam.getAcPeriod();
			for (List<String> period : bgPeriods) {
				// EB period numbers are "year_period", the same form getPeriodKey builds for [1];
				// other models use the period member alone.
				String periodNumber=isEb?period.get(0)+"_"+period.get(1):period.get(1);
				// A period with no amount yet is only generated for accumulating params whose
				// actual-period set lists it; non-accumulating params reuse periods already in the
				// map.
				if(!periodMap.containsKey(periodNumber)) {
					if(!controlParam.isAddup()) {
						continue;
					}
					if(!controlParam.getHasActualPeriods().contains(periodNumber)){
						continue;
					}
				}
				String _dataKey=null;
				if(isEb) {
					// EB keys swap year and period separately: the first six characters of the
					// current period text are taken as its year and the text from index 7 on as
					// its period, both matched by replaceFirst.
					_dataKey = dataKey.replaceFirst(SysDimensionEnum.Year.getNumber()+"_"+currPeriodNumber.substring(0,6),SysDimensionEnum.Year.getNumber()+"_"+period.get(0));
					_dataKey = _dataKey.replaceFirst(SysDimensionEnum.Period.getNumber()+"_"+currPeriodNumber.substring(7),SysDimensionEnum.Period.getNumber()+"_"+period.get(1));
				}else {
					_dataKey = dataKey.replaceFirst(periodDimNumber+currPeriodNumber,periodDimNumber+periodNumber);
				}
				String fnl_dataKey = _dataKey;
				// Keys already in mergeAmends keep their own amount; only absent ones are added,
				// with that period's parent amount or zero.
				if (!mergeAmends.containsKey(fnl_dataKey)) {
					addMap.put(fnl_dataKey, periodMap.get(periodNumber)== null ? BigDecimal.ZERO
							: periodMap.get(periodNumber));
					isEBByModelMap.put(fnl_dataKey, isEb);
					_controlParamMap.put(_dataKey, controlParams);
					// Registers the generated key in the split cache and period map so pass three
					// treats it like any original key.
					String[] _periodKeys = memberKeyMap.computeIfAbsent(fnl_dataKey, f -> getPeriodKey(fnl_dataKey, Boolean.TRUE.equals(isEBByModelMap.get(fnl_dataKey))));
					periodMap = itemPeriodMap.computeIfAbsent(_periodKeys[0], f -> new TreeMap<>(String::compareTo));
					periodMap.put(_periodKeys[1], periodMap.get(periodNumber) == null ? BigDecimal.ZERO : periodMap.get(periodNumber));
				}
			}
		}
		// From here mergeAmends also holds the generated keys, so pass three combines them too.
		mergeAmends.putAll(addMap);
		// Pass three: each entry becomes its own period amount plus amounts of other periods of
		// the same combination, chosen by the add-up setting; the sums read periodMap, so values
		// already rewritten in this loop are not summed again.
		for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
			String dataKey = entry.getKey();
			BigDecimal value = entry.getValue();
			Boolean isEb = isEBByModelMap.get(dataKey);
			List<IControlParam> controlParams = _controlParamMap.get(dataKey);
			if(controlParams==null || controlParams.isEmpty()) {
				continue;
			}
			IControlParam controlParam = controlParams.get(0);
			String[] periodKeys = memberKeyMap.get(dataKey);
			// Generated and original keys were cached earlier; this fallback recomputes the split
			// for any other key.
			if(periodKeys==null) {
				periodKeys = getPeriodKey(dataKey,Boolean.TRUE.equals(isEBByModelMap.get(dataKey)));
			}
			if (periodKeys == null) {
				continue;
			}
			Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
			if (periodMap == null) {
				continue;
			}
			String currPeriodNumber = periodKeys[1];
			// The indexed amount for the current period replaces the entry's value when present,
			// so a rolled-up parent amount wins over the raw one.
			if(periodMap.get(currPeriodNumber)!=null) {
				value = periodMap.get(currPeriodNumber);
			}
			if(controlParam.getBizModel().isEBByModel()) {
				periodDimNumber = SysDimensionEnum.Period.getNumber()+"_";
			}else {
				periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber()+"_";
			}
			// Pass three walks getBgPeriod, while pass two walked getAcPeriod.
			List<List<String>> bgPeriods = controlParam.getBgPeriod();
			for (List<String> period : bgPeriods) {
				String periodNumber=isEb?period.get(0)+"_"+period.get(1):period.get(1);
				// The current period is already in value and periods with no amount add nothing,
				// so nothing is counted twice.
				if(!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
					continue;
				}
				String _dataKey=null;
				if(isEb) {
					_dataKey = dataKey.replaceFirst(SysDimensionEnum.Year.getNumber()+"_"+currPeriodNumber.substring(0,6),SysDimensionEnum.Year.getNumber()+"_"+period.get(0));
					_dataKey = _dataKey.replaceFirst(SysDimensionEnum.Period.getNumber()+"_"+currPeriodNumber.substring(7),SysDimensionEnum.Period.getNumber()+"_"+period.get(1));
				}else {
					_dataKey = dataKey.replaceFirst(periodDimNumber+currPeriodNumber,periodDimNumber+periodNumber);
				}
				// Occupation is carried over from each period whose amount is added below.
				boolean hasOcc = hasOccMemberKeys != null && hasOccMemberKeys.contains(_dataKey);
				// Non-accumulating params add every other listed period that has an amount,
				// earlier or later than the current one.
				if (!controlParam.isAddup()) {
					value = value.add(periodMap.get(periodNumber));
					if (hasOcc) hasOccMemberKeys.add(dataKey);
					continue;
				}
				// Month accumulation adds only periods that sort before the current one. Example:
				// current "03", own 20, with "01"=10, "02"=5, "04"=7 gives 35; "04" is left out.
				if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber)<0) {//月累计
					value = value.add(periodMap.get(periodNumber));
					if (hasOcc) hasOccMemberKeys.add(dataKey);
					continue;
				}
				// Quarter accumulation adds periods that sort at or before the third entry of
				// PeriodUtils' quarter list for the current period; that list is fetched again for
				// every period tested.
				if (controlParam.getSetting()!=null &&controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.QUARTER_ADDUP //季累计
						&& periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter",controlParam.getBizModel().isEBByModel()).get(2))<=0) {
					value = value.add(periodMap.get(periodNumber));
					if (hasOcc) hasOccMemberKeys.add(dataKey);
					continue;
				}
				// Year accumulation applies the same test against the twelfth entry of the year
				// list.
				if(controlParam.getSetting()!=null && controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.YEAR_MODEL_ADDIP&& //年累计
						periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "year",controlParam.getBizModel().isEBByModel()).get(11))<=0){
					value = value.add(periodMap.get(periodNumber));
					if (hasOcc) hasOccMemberKeys.add(dataKey);
					continue;
				}
			}
			entry.setValue(value);
		}
		BgControlLogUtils.infoThread(stats,true, () -> "mergeAmends:" + JSON.toJSONString(mergeAmends));
	}
	
	/**
	 * Splits a "!"-separated data key into [0], every non-period part joined with a trailing "!",
	 * and [1], the period: year text, then "_" and period text, or the budget-period text.
	 * Example: parts m1, <Year>_Y1, a1, <Period>_P2 give ["m1!a1!", "Y1_P2"]. The isEb flag is not
	 * read; the parts present decide the form, and [1] follows their order in the key.
	 */
	private static String[] getPeriodKey(@NotNull String dataKey,boolean isEb) {
		String[] memberKeys = new String[2];
		StringBuilder tmpKeys = new StringBuilder();
		String[] dimKeys = dataKey.split("!");
		String yearStart = SysDimensionEnum.Year.getNumber()+"_";
		String periodStart = SysDimensionEnum.Period.getNumber()+"_";
		String budgetPeriodStart = SysDimensionEnum.BudgetPeriod.getNumber()+"_";
		StringBuilder period = new StringBuilder();
		for(String dimKey : dimKeys) {
			if(dimKey.startsWith(yearStart)) {
				period.append(dimKey.substring(yearStart.length()));
				continue;
			}
			if(dimKey.startsWith(periodStart)) {
				period.append("_").append(dimKey.substring(periodStart.length()));
				continue;
			}
			if(dimKey.startsWith(budgetPeriodStart)) {
				period.append(dimKey.substring(budgetPeriodStart.length()));
				continue;
			}
			tmpKeys.append(dimKey).append("!");
		}
		memberKeys[0] = tmpKeys.toString();
		memberKeys[1] = period.toString();
		return memberKeys;
	}
	
	/**
	 * Period combination for "@"-separated group keys in two passes: group entries by the key
	 * without its period part, then rewrite each entry. A group key is added to hasOccMemberKeys
	 * when any period summed into it carries occupation.
	 */
	public static void calcSumPeriodGroupAmount(LogStats stats, @NotNull Map<String, BigDecimal> groupAmends, @NotNull Map<String,List<IControlParam>> groupParamMap,@NotNull Set<String> hasOccMemberKeys) {
		if (groupAmends.isEmpty() || groupParamMap.isEmpty()) {
			return;
		}
		String periodKey=null;
		StringBuilder strKey = new StringBuilder();
		Map<String, Map<String, BigDecimal>> subGroupAmends = Maps.newHashMapWithExpectedSize(groupAmends.size());
		Map<String, String> subGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAmends.size());
		Map<String, Set<String>> subGroupHasOccs = new HashMap<>(groupAmends.size());
		// Pass one: a part starting with the budget-period or period short number and "_" gives
		// the period; every other part, followed by "@", builds the group key.
		for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
			String[] splitKeys = entry.getKey().split("@");
			strKey.setLength(0);
			for (String _splitKey : splitKeys) {
				String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + "_";
				String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + "_";
				if(_splitKey.startsWith(bgmPeriodPrex)){
					periodKey= _splitKey.replaceFirst(bgmPeriodPrex, "");
				}else if(_splitKey.startsWith(ebPeriodPrex)){
					periodKey= _splitKey.replaceFirst(ebPeriodPrex, "");
				}else{
					strKey.append(_splitKey).append("@");
				}
			}
			String groupKey = strKey.toString();
			Map<String, BigDecimal> periodMap = subGroupAmends.computeIfAbsent(groupKey,f -> new TreeMap<>(String::compareTo));
			periodMap.put(periodKey, entry.getValue());
			subGroupKeyMap.put(entry.getKey(), groupKey);
			// Records which periods of each group carry occupation, so the combined key can be
			// flagged in pass two.
			if(hasOccMemberKeys.contains(entry.getKey())) {
				subGroupHasOccs.computeIfAbsent(groupKey, f -> new HashSet<>(2)).add(periodKey);
			}
		}
		// Entries are rewritten in place while reading subGroupAmends, which still holds the
		// pass-one amounts.
		for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
			String key = entry.getKey();
			BigDecimal value = entry.getValue();
			String groupKey = subGroupKeyMap.get(key);
			Map<String, BigDecimal> periodMap = subGroupAmends.get(groupKey);
			if (periodMap == null) {
				continue;
			}
			List<IControlParam> controlParams = groupParamMap.get(key);
			// Keys with no params take a separate path: add amounts of earlier periods in the same
			// group whose own params list this key's period among their actual periods.
			if (controlParams==null || controlParams.isEmpty()) {
				// Finds this key's period part by its literal prefix; a key with no period part,
				// or an empty group, is left unchanged.
				Optional<String> optional = Arrays.stream(key.split("@")).filter(k->k.startsWith("BP_") || k.startsWith("P_")).findFirst();
				if(periodMap.isEmpty() || !optional.isPresent()) {
					continue;
				}
				String period=optional.get().replaceFirst("BP_","").replaceFirst("P_","");
				for(Map.Entry<String, BigDecimal> ery:periodMap.entrySet()) {
					if(ery.getKey().compareTo(period)<0) {
						// The earlier period's key is this key with its period text replaced; the
						// entry's value grows on each match, so several earlier periods
						// accumulate.
						List<IControlParam> ps=groupParamMap.get(key.replace(period, ery.getKey()));
						if(ps!=null && !ps.isEmpty()) {
							if(ps.get(0).getHasActualPeriods()==null) {
								continue;
							}
							if(ps.get(0).getHasActualPeriods().contains(period)) {
								entry.setValue(entry.getValue().add(ery.getValue()));
							}
						}
					}
				}
			}else {
				IControlParam controlParam  = controlParams.get(0);
				if (controlParam.getSetting() == null) {
					continue;
				}
				if (controlParam.getSetting().isCurrPeriod()) {
					continue;
				}
				String currPeriodNumber = null;
				// The current period comes from the param's Period or BudgetPeriod member, not
				// from the key.
				if(controlParam.getBizModel().isEBByModel()) {
					currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
				}else {
					currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
				}
				// A period-map amount for the current period replaces the entry's value.
				if (periodMap.get(currPeriodNumber) != null) {
					value = periodMap.get(currPeriodNumber);
				}
				List<List<String>> bgPeriods = controlParam.getBgPeriod();
				for (List<String> period : bgPeriods) {
					String periodNumber = controlParam.isEbByModel()?period.get(0) + "_" + period.get(1):period.get(1);
					if (!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
						continue;
					}
					// The add-up rules match calcSumPeriodAmount, but occupation is read from
					// subGroupHasOccs by period instead of by member key.
					if (!controlParam.isAddup()) {
						value = value.add(periodMap.get(periodNumber));
						if(subGroupHasOccs.get(groupKey)!=null) {
							if(subGroupHasOccs.get(groupKey).contains(periodNumber)) {
								hasOccMemberKeys.add(entry.getKey());
							}
						}
						continue;
					}
					if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber)<0) {//月累计
						value = value.add(periodMap.get(periodNumber));
						if(subGroupHasOccs.get(groupKey)!=null) {
							if(subGroupHasOccs.get(groupKey).contains(periodNumber)) {
								hasOccMemberKeys.add(entry.getKey());
							}
						}
						continue;
					}
					if (controlParam.getSetting()!=null &&controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.QUARTER_ADDUP //季累计
							&& periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter",controlParam.getBizModel().isEBByModel()).get(2))<=0) {
						value = value.add(periodMap.get(periodNumber));
						if(subGroupHasOccs.get(groupKey)!=null) {
							if(subGroupHasOccs.get(groupKey).contains(periodNumber)) {
								hasOccMemberKeys.add(entry.getKey());
							}
						}
						continue;
					}
					if(controlParam.getSetting()!=null && controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.YEAR_MODEL_ADDIP&& //年累计
							periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "year",controlParam.getBizModel().isEBByModel()).get(11))<=0){
						value = value.add(periodMap.get(periodNumber));
						if(subGroupHasOccs.get(groupKey)!=null) {
							if(subGroupHasOccs.get(groupKey).contains(periodNumber)) {
								hasOccMemberKeys.add(entry.getKey());
							}
						}
						continue;
					}
				}
				entry.setValue(value);
			}
		}
		BgControlLogUtils.infoThread(stats,true, () -> "groupAmends:" + JSON.toJSONString(groupAmends));
	}
	/**
	 * 按科目汇总关系将明细金额累加到父成员 Key
	 * @return 父成员金额
	 */
	public static Map<String, BigDecimal> calcParentAmount(LogStats stats, @NotNull Map<String, BigDecimal> mergeAmends, @NotNull Map<String,List<IControlAmount>> controlParamMap,@NotNull Map<String,Boolean> isEbModelMap,Map<String, BigDecimal> parentAmends,Map<Long,Set<String>> members, Set<String> hasOccMemberKeys) {
		// An empty mergeAmends is returned itself; otherwise the parent map is returned, starting
		// as a copy of mergeAmends when none is passed, so leaf amounts stay in the result
		// alongside parent totals.
		if (mergeAmends.isEmpty()) {//校验项为空
			return mergeAmends;
		}
		if(parentAmends == null)
			parentAmends = new HashMap<>(mergeAmends);
		// Without params no parent keys can be found, so the copy or given map is returned
		// unchanged.
		if (controlParamMap.isEmpty()) {
			return parentAmends;
		}
		
		Set<String> subSet = null;
		Member member = null;
		// First loop: gathers, per model id in members, every "dimension_member" pair used by any
		// param; getParentMemberkeyByBudget reads this map. members belongs to the caller and
		// keeps what is added here.
		for (List<IControlAmount> params : controlParamMap.values()) {           
            if (params != null && !params.isEmpty()) {
            	for(IControlAmount param : params) {
            		if(param.getBizModel() == null) continue;
            		subSet = members.computeIfAbsent(param.getBizModel().getId(), f -> new HashSet<>());
            		for(Dimension dim : param.getBizModel().getDimensions()) {
            			if(dim == null) continue;
            			if (null != (member = param.getMember(true, dim.getNumber())))
            			 subSet.add(dim.getNumber() + "_" + member.getNumber());
            		}
            	}
            }
        }
		
		//父成员 Key
		String dataKey = null;
		IControlAmount param = null;
		Member accountMember = null;
		Set<String> parentKeys = null;
		boolean isAdd = true;
		boolean isIgn = false;
		// Second loop: each key with an amount and a param adds or subtracts that amount into
		// every parent key, with the sign found by walking the account tree.
		for (Map.Entry<String,List<IControlAmount>> entry : controlParamMap.entrySet()) {
			dataKey = entry.getKey();
			if(mergeAmends.get(dataKey) == null ) continue;
			if(entry.getValue() == null || entry.getValue().isEmpty()) continue;
			param = entry.getValue().get(0);
			if(param.getBizModel() == null) continue;
			// The EB flag is recorded for the leaf key here and for each parent key below, so
			// later period splitting knows the key form.
			isEbModelMap.put(dataKey, param.getBizModel().isEBByModel());
			accountMember = param.getMember(true, SysDimensionEnum.Account.getNumber());
			if(accountMember == null ||  accountMember.getDimension() == null) continue;
			Long modelId = param.getBizModel().getId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			kd.epm.eb.common.cache.impl.Member dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), null, accountMember.getNumber());
			kd.epm.eb.common.cache.impl.Member parentMember = null;
			// Accounts whose aggregation type is SKIP or MULTI are not rolled up at all.
			if(dimMember == null || AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType()) || AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) continue;
			parentKeys = param.getParentMemberkeyByBudget(members);
			if(parentKeys == null || parentKeys.isEmpty()) continue;
			for (String parentKey : parentKeys) {
				//循环处理
				String pAccNumber = null;
				// The parent key's Account part names the target ancestor account; if several
				// parts match, the last one wins.
				String [] parentmembers = parentKey.split("!");
				for (String p : parentmembers) {
					if(!StringUtils.isEmpty(p) && p.startsWith(SysDimensionEnum.Account.getNumber() + "_")) {
						pAccNumber = p.substring(SysDimensionEnum.Account.getNumber().length() + 1);
					}
				}
				if(pAccNumber == null) continue;
				// The walk restarts from the leaf account for every parent key, with sign and
				// ignore flags reset.
				dimMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), null, accountMember.getNumber());
				isAdd = true;
				isIgn = false;
				if(dimMember == null) continue;
				// Climbs until it reaches the target account or a root, i.e. a member with no
				// parent or with itself as parent.
				while(!StringUtils.isEmpty(dimMember.getParentNumber()) && !dimMember.getNumber().equals(dimMember.getParentNumber())) {
					if(pAccNumber.equals(dimMember.getNumber())) break;
					parentMember = modelCacheHelper.getMember(accountMember.getDimension().getNumber(), null, dimMember.getParentNumber());
					if(dimMember == null || AggOprtEnum.SKIP.getSign().equals(dimMember.getAggType()) || AggOprtEnum.MULTI.getSign().equals(dimMember.getAggType())) {
						isIgn = true;
						break;
					}
					// The sign flips for each member on the path whose aggregation type is not
					// ADD: true stays true on ADD, while any other type turns true into false and
					// false into true. Example: two non-ADD members on the path cancel, so the
					// amount is added.
					isAdd = isAdd == AggOprtEnum.ADD.getSign().equals(dimMember.getAggType());
					dimMember = parentMember;
				}
				if(isIgn) continue;
				
				// Several leaves can feed one parent key; each amount goes onto the value already
				// there, starting from zero for a new key.
				BigDecimal value = parentAmends.get(parentKey);
				if(value == null) value = BigDecimal.ZERO;
				if(isAdd){
					value = value.add(mergeAmends.get(dataKey));
				}else {
					value = value.subtract(mergeAmends.get(dataKey));
				}
				parentAmends.put(parentKey, value);
                // A parent key inherits the occupation flag of any leaf rolled into it.
                if(hasOccMemberKeys!=null) {
                	if(hasOccMemberKeys.contains(dataKey)) {
                		hasOccMemberKeys.add(parentKey);
                	}
                }
                //是否是EB模型
                isEbModelMap.put(parentKey, param.getBizModel().isEBByModel());
			}
		}
		Map<String, BigDecimal> _parentAmends = parentAmends;
		BgControlLogUtils.infoThread(stats,true, () -> "parentAmends:" + JSON.toJSONString(_parentAmends));
		return parentAmends;
	}
	
	/**
	 * Returns the per-period amounts stored for the param's own member combination in a map from
	 * beforeDealMergeAmends. For EB models each period key is prefixed with the param's year
	 * member number and "_"; otherwise keys are copied as they are. A null param, null model or
	 * empty data gives an empty map.
	 */
	public static Map<String, BigDecimal> calcHasPeriodAmends(IControlParam param,Map<String,Map<String, BigDecimal>> dealmergeAmends){
		Map<String,BigDecimal> periodValues = new HashMap<>();
		if(param == null || param.getBizModel() == null) return periodValues;
		if(dealmergeAmends == null || dealmergeAmends.isEmpty()) return periodValues;
		String dataKey = param.getMemberKeyByBudget();
		String[] periodKeys = getPeriodKey(dataKey,param.getBizModel().isEBByModel());
        if(periodKeys == null) return periodValues;
        // Looks up the non-period part of the param's key; a combination with no amounts gives an
        // empty result.
        Map<String, BigDecimal> subMap = dealmergeAmends.get(periodKeys[0]);
        if(subMap != null) {
        	// With no year member an EB param gets an empty result even when amounts exist.
        	if(param.isEbByModel()) {
        		Member year = param.getMember(false,SysDimensionEnum.Year.getNumber());
        		if(year != null ) {
        			for(Map.Entry<String, BigDecimal> entry : subMap.entrySet()) {
            			periodValues.put(year.getNumber() + "_" + entry.getKey(), entry.getValue());
            		}
        		}
        	}else {
        		periodValues.putAll(subMap);
        	}
        }
        return periodValues;
	}
	
	/**
	 * Groups mergeAmends by member combination: the outer key is the data key without period
	 * parts, the inner key its period text, both from getPeriodKey.
	 */
	public static Map<String,Map<String, BigDecimal>> beforeDealMergeAmends(Map<String, BigDecimal> mergeAmends, Set<String> ebModels){
		Map<String,Map<String, BigDecimal>> result = new HashMap<>(16);
		if(mergeAmends == null || mergeAmends.isEmpty()) return result;
		String[] _periodKeys = null;
		for(Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
			// The model id is the text before the first "!", compared as a string with ebModels,
			// the form getEbModels produces.
			String modelid = entry.getKey().substring(0,entry.getKey().indexOf("!"));
			_periodKeys = getPeriodKey(entry.getKey(), ebModels.contains(modelid));
			result.computeIfAbsent(_periodKeys[0], f -> new HashMap<>(16)).put(_periodKeys[1], entry.getValue());
		}
		return result;
	}
	
	
	/**
	 * Collects amounts of group keys whose non-period parts equal the param's members, keyed by
	 * period, and year-prefixed for EB models. Empty map on null param, null model or no amounts.
	 */
	public static Map<String,BigDecimal> calcHasPeriodAmendsGroup(IControlParam param,Map<String,BigDecimal> groupAmends){
		Map<String,BigDecimal> periodValues = new HashMap<>();
		if(param == null || param.getBizModel() == null) return periodValues;
		if(groupAmends == null || groupAmends.isEmpty()) return periodValues;
		// The param's group: "<short number>_<member>" of each of its members but the period.
		String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + "_";
		String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + "_";
		Set<String> paramGroup = new HashSet<>();
		for (Dimension dim : param.getBizModel().getDimensions()) {
			Member member = param.getMember(true, dim.getNumber());
			// The short number comes from the model cache dimension, the same prefix group key
			// parts carry.
			String shortNumber = param.getBizModel().getModelCache().getDimension(dim.getNumber()).getShortNumber();
			if (member != null && !(shortNumber + "_").equals(bgmPeriodPrex) && !(shortNumber + "_").equals(ebPeriodPrex)) {
				paramGroup.add(shortNumber + "_" + member.getNumber());
			}
		}
		Member year = param.isEbByModel() ? param.getMember(false, SysDimensionEnum.Year.getNumber()) : null;
		for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
			String periodKey = null;
			Set<String> group = new HashSet<>();
			for (String splitKey : entry.getKey().split("@")) {
				if (splitKey.startsWith(bgmPeriodPrex) || splitKey.startsWith(ebPeriodPrex)) {
					// The period is the text after the first "_" of the period part.
					periodKey = splitKey.substring(splitKey.indexOf("_") + 1);
				} else if (!splitKey.isEmpty()) {
					group.add(splitKey);
				}
			}
			// Set equality: the group key must hold exactly the param's non-period members, no
			// more and no fewer, in any order.
			if (periodKey != null && group.equals(paramGroup)) {
				periodValues.put(year == null ? periodKey : year.getNumber() + "_" + periodKey, entry.getValue());
			}
		}
        return periodValues;
	}
	
	
	/**
	 * Period combination for adjustment-check amounts: passes one and three of
	 * calcSumPeriodAmount, but indexed from mergeAdjustCheckAmends itself, with no gap filling, no
	 * parent override and no occupation flags. Each key is split by its first param's model type.
	 */
	public static void calcSumAdjustCheckPeriodAmount(LogStats stats, @NotNull Map<String, BigDecimal> mergeAdjustCheckAmends, @NotNull Map<String,List<IControlParam>> controlParamMap) {
		if (mergeAdjustCheckAmends.isEmpty() || controlParamMap.isEmpty()) {
			return;
		}
		Map<String, String[]> memberKeyMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
		Map<String, Map<String, BigDecimal>> itemPeriodMap = Maps.newHashMapWithExpectedSize(controlParamMap.size());
		for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
			String dataKey = entry.getKey();
			List<IControlParam> controlParams = controlParamMap.get(dataKey);
			if (controlParams.isEmpty()) {
				continue;
			}
			String[] periodKeys = memberKeyMap.computeIfAbsent(dataKey, f -> getPeriodKey(dataKey, controlParams.get(0).getBizModel().isEBByModel()));
			Map<String, BigDecimal> periodMap = itemPeriodMap.computeIfAbsent(periodKeys[0],f -> new TreeMap<>(String::compareTo));
			periodMap.put(periodKeys[1], entry.getValue());
		}
		BgControlLogUtils.infoThread(stats,true, () -> "memberKeyMap:" + JSON.toJSONString(memberKeyMap));
		BgControlLogUtils.infoThread(stats,true, () -> "itemPeriodMap:" + JSON.toJSONString(itemPeriodMap));
		// The rewrite reads the period map built above, so every sum uses the original amounts,
		// not ones already combined in this loop.
		for (Map.Entry<String, BigDecimal> entry : mergeAdjustCheckAmends.entrySet()) {
			String dataKey = entry.getKey();
			BigDecimal value = entry.getValue();
			List<IControlParam> controlParams = controlParamMap.get(dataKey);
			if (controlParams.isEmpty()) {
				continue;
			}
			IControlParam controlParam = controlParams.get(0);
			if (controlParam.getSetting() == null) {
				continue;
			}
			if (controlParam.getSetting().isCurrPeriod()) {
				continue;
			}
			String[] periodKeys = memberKeyMap.get(dataKey);
			if (periodKeys == null) {
				continue;
			}
			Map<String, BigDecimal> periodMap = itemPeriodMap.get(periodKeys[0]);
			if (periodMap == null) {
				continue;
			}
			String currPeriodNumber = periodKeys[1];
			// Same rules: non-accumulating adds every other period present; month adds earlier
			// periods; quarter and year add periods not past the third or twelfth entry of
			// PeriodUtils' list.
			List<List<String>> bgPeriods = controlParam.getBgPeriod();
			for (List<String> period : bgPeriods) {
				String periodNumber = controlParam.isEbByModel()?period.get(0) + "_" + period.get(1): period.get(1);
				if(!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
					continue;
				}
				if (!controlParam.isAddup()) {
					value = value.add(periodMap.get(periodNumber));
					continue;
				}
				if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber)<0) {//月累计
					value = value.add(periodMap.get(periodNumber));
					continue;
				}
				if (controlParam.getSetting()!=null &&controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.QUARTER_ADDUP //季累计
						&& periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter",controlParam.getBizModel().isEBByModel()).get(2))<=0) {
					value = value.add(periodMap.get(periodNumber));
					continue;
				}
				if(controlParam.getSetting()!=null && controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.YEAR_MODEL_ADDIP&& //年累计
						periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "year",controlParam.getBizModel().isEBByModel()).get(11))<=0){
					value = value.add(periodMap.get(periodNumber));
				}
			}
			
			entry.setValue(value);
		}
		BgControlLogUtils.infoThread(stats,true, () -> "mergeAdjustCheckAmends:" + JSON.toJSONString(mergeAdjustCheckAmends));
	}
	
	
	/**
	 * Group-key counterpart of calcSumAdjustCheckPeriodAmount: groups by the key without its
	 * period part, then adds other periods by the same rules. Unlike calcSumPeriodGroupAmount, the
	 * own value is never replaced from the period map and keys without params are left as they
	 * are.
	 */
	public static void calcSumAdjustCheckPeriodPeriodGroupAmount(LogStats stats, @NotNull Map<String, BigDecimal> groupAdjustCheckAmends, @NotNull Map<String,List<IControlParam>> groupParamMap) {
		if (groupAdjustCheckAmends.isEmpty() || groupParamMap.isEmpty()) {
			return;
		}
		String periodKey=null;
		StringBuilder strKey = new StringBuilder();
		Map<String, Map<String, BigDecimal>> subGroupAmends = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());
		Map<String, String> subGroupKeyMap = Maps.newHashMapWithExpectedSize(groupAdjustCheckAmends.size());
		for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
			String[] splitKeys = entry.getKey().split("@");
			strKey.setLength(0);
			for (String _splitKey : splitKeys) {
				String bgmPeriodPrex = SysDimensionEnum.BudgetPeriod.getShortNumber() + "_";
				String ebPeriodPrex = SysDimensionEnum.Period.getShortNumber() + "_";
				if(_splitKey.startsWith(bgmPeriodPrex)){
					periodKey= _splitKey.replaceFirst(bgmPeriodPrex, "");
				}else if(_splitKey.startsWith(ebPeriodPrex)){
					periodKey= _splitKey.replaceFirst(ebPeriodPrex, "");
				}else{
					strKey.append(_splitKey).append("@");
				}
			}
			String groupKey = strKey.toString();
			Map<String, BigDecimal> periodMap = subGroupAmends.computeIfAbsent(groupKey,f -> new TreeMap<>(String::compareTo));
			periodMap.put(periodKey, entry.getValue());
			subGroupKeyMap.put(entry.getKey(), groupKey);
		}
		
		
		for (Map.Entry<String, BigDecimal> entry : groupAdjustCheckAmends.entrySet()) {
			BigDecimal value = entry.getValue();
			String groupKey = subGroupKeyMap.get(entry.getKey());
			Map<String, BigDecimal> periodMap = subGroupAmends.get(groupKey);
			if (periodMap == null) {
				continue;
			}
			List<IControlParam> controlParams = groupParamMap.get(entry.getKey());
			if (controlParams==null || controlParams.isEmpty()) {
				continue;
			}
			IControlParam controlParam  = controlParams.get(0);
			if (controlParam.getSetting() == null) {
				continue;
			}
			if (controlParam.getSetting().isCurrPeriod()) {
				continue;
			}
			// The current period comes from the param's member, not from the key.
			String currPeriodNumber = null;
			if(controlParam.getBizModel().isEBByModel()) {
				currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
			}else {
				currPeriodNumber = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
			}
			List<List<String>> bgPeriods = controlParam.getBgPeriod();
			for (List<String> period : bgPeriods) {
				String periodNumber = controlParam.isEbByModel()?period.get(0) + "_" + period.get(1):period.get(1);
				if(!periodMap.containsKey(periodNumber) || periodNumber.equals(currPeriodNumber)) {
					continue;
				}
				if (!controlParam.isAddup()) {
					value = value.add(periodMap.get(periodNumber));
					continue;
				}
				if (controlParam.isMonthAddUp() && periodNumber.compareTo(currPeriodNumber)<0) {//月累计
					value = value.add(periodMap.get(periodNumber));
					continue;
				}
				if (controlParam.getSetting()!=null &&controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.QUARTER_ADDUP //季累计
						&& periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "quarter",controlParam.getBizModel().isEBByModel()).get(2))<=0) {
					value = value.add(periodMap.get(periodNumber));
					continue;
				}
				if(controlParam.getSetting()!=null && controlParam.getSetting().getSettingType()==BgControlSettingTypeEnum.YEAR_MODEL_ADDIP&& //年累计
						periodNumber.compareTo((String) PeriodUtils.getPeriodListByCurPeriod(currPeriodNumber, "year",controlParam.getBizModel().isEBByModel()).get(11))<=0){
					value = value.add(periodMap.get(periodNumber));
				}
			}
			
			entry.setValue(value);
		}
		BgControlLogUtils.infoThread(stats,true, () -> "groupAdjustCheckAmends:" + JSON.toJSONString(groupAdjustCheckAmends));
	}
	
	/**
	 * Sets each param's balance-check precision and, on requests, its occupation flag; params
	 * without a model are skipped.
	 */
	public static void handleBalanceCheckControlParam(Collection<IControlParam> controlParams, boolean isRequest) {
		if (CollectionUtils.isEmpty(controlParams)) {
			return;
		}
		Set<Long> bizModelIdSet = controlParams.stream().filter(e -> e.getBizModel() != null).map(e -> e.getBizModel().getId()).collect(Collectors.toSet());
        // Model-level precision is fetched once for all models before the loop.
        Map<Long, Integer> checkPrecisionMap = ControlParamsSettingUtil.getBalanceCheckPrecisionByModelSet(bizModelIdSet);
        Map<Long, Boolean> checkOccMap = new HashMap<>(2);
        for (IControlParam controlParam : controlParams) {
        	int checkPrecision = -1;
        	if (controlParam.getBizModel() != null) {
        		// When the model enables the BG094 parameter, the decimal count of the param's
        		// metric member is the starting precision.
        		Boolean isEnablePrecisisionMetric = ParamQueryServiceHelper.getBoolean(controlParam.getBizModel().getId(), ParamEnum.BG094);
        		if (isEnablePrecisisionMetric) {
        			IModelCacheHelper modelCacheHelper = controlParam.getBizModel().getModelCache();
            		kd.epm.eb.common.cache.impl.Member metric = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null,
                            controlParam.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber());
            		checkPrecision = metric.getDecimalnum();	
        		}
        		// A model precision replaces it when no metric precision was set or the model one
        		// is smaller: metric 4 with model 2 gives 2; metric unset with model 3 gives 3.
        		if (checkPrecisionMap.get(controlParam.getBizModel().getId()) != null) {
        			Integer controlPrecision = checkPrecisionMap.get(controlParam.getBizModel().getId());
        			if (null != controlPrecision && (checkPrecision ==-1 || controlPrecision<checkPrecision)) {
        				checkPrecision = controlPrecision;
        			}
        		}
        		// -1 means neither source gave a precision, and the param is left unchanged.
        		if(checkPrecision >-1) {
        			controlParam.setBalanceCheckPrecision(checkPrecision);
        		}
        		if (isRequest) {
        			// The occupation setting is looked up once per model and reused from
        			// checkOccMap.
        			if (!checkOccMap.containsKey(controlParam.getBizModel().getId())) {
        				checkOccMap.put(controlParam.getBizModel().getId(), ControlParamsSettingUtil.isBalanceCheckOccupation(controlParam.getBizModel().getId()));
        			}
        			controlParam.setBalanceCheckOccupation(checkOccMap.get(controlParam.getBizModel().getId()));
        		}
        	}
    	}
	}
	
	/**
	 * Returns ids of EB models among the params as strings, so they match the text before the
	 * first "!" of a data key in beforeDealMergeAmends. A null collection gives an empty set.
	 */
	public static Set<String> getEbModels(Collection<IControlParam> controlParams){
		Set<String> ebModels = new HashSet<>(16);
		if (controlParams != null) {
			for (IControlParam param : controlParams) {
				if (param.getBizModel() != null && param.getBizModel().isEBByModel()) {
					ebModels.add(String.valueOf(param.getBizModel().getId()));
				}
			}
		}
		return ebModels;
	}
	
}
