// Stand-in for the budget-control engine's shared part: bills' control mappings and settings, balances
// from the account's dataset cube less the control records, the balance and adjustment checks and the records' writes.
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BizModel;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

final class ControlEngine {

    static final String MAPPING = "eb_bgcontrolmapping";
    static final String SETTING = "eb_bgcontrolsetting";
    static final String RECORD = "eb_bgcontrolrecord";
    static final String OCCUPATION = "occupation";
    static final String EXECUTE = "execute";
    static final String VALID = "valid";
    static final String CLOSED = "closed";
    static final String REPLACED = "replaced";

    private ControlEngine() {
    }

    /** One controlled line of a bill: the mapping that reads it, where it comes from, its members and amount. */
    static final class Line {
        final DynamicObject mapping;
        final String entity;
        final String billId;
        final String entryId;
        final ControlParam param;
        BigDecimal amount;

        Line(DynamicObject mapping, String entity, String billId, String entryId, ControlParam param, BigDecimal amount) {
            this.mapping = mapping;
            this.entity = entity;
            this.billId = billId;
            this.entryId = entryId;
            this.param = param;
            this.amount = amount;
        }
    }

    static String operation(IControlParameter parameter) {
        return parameter.getOperation() != null ? parameter.getOperation() : parameter.getCalcParameter().getOperation();
    }

    /** The lines of the bill, bill object or data maps that the parameter names; bills without a mapping have none. */
    static List<Line> lines(IControlParameter parameter) {
        AbstractCalcParameter calc = parameter.getCalcParameter();
        List<Line> lines = new ArrayList<>();
        if (calc instanceof CalcBizIdParameter) {
            String bizId = ((CalcBizIdParameter) calc).getBizId();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(bizId, calc.getEntityNumber());
            if (bill == null) {
                throw new KDBizException(ResManager.loadResFormat("单据不存在：%1 %2", "ControlEngine_0", "epm-eb-business", calc.getEntityNumber(), bizId));
            }
            lines.addAll(lines(bill));
        } else if (calc instanceof CalcObjectParameter) {
            CalcObjectParameter objectCalc = (CalcObjectParameter) calc;
            if (objectCalc.getBizObject() != null) {
                lines.addAll(lines(objectCalc.getBizObject()));
            } else {
                objectCalc.getBizObjMaps().forEach(map -> lines.addAll(lines(map)));
            }
        }
        return lines;
    }

    static List<Line> lines(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        DynamicObject mapping = mapping(entity);
        if (mapping == null) {
            return Collections.emptyList();
        }
        BizModel bizModel = new BizModel(mapping.getLong("model"));
        String billId = String.valueOf(bill.getPkValue());
        String entryKey = mapping.getString("entryentity");
        if (StringUtils.isEmpty(entryKey)) {
            return Collections.singletonList(line(mapping, bizModel, entity, billId, null, bill::get));
        }
        List<Line> lines = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            lines.add(line(mapping, bizModel, entity, billId, String.valueOf(row.getPkValue()),
                    field -> row.containsProperty(field) ? row.get(field) : bill.get(field)));
        }
        return lines;
    }

    static List<Line> lines(Map<String, Object> bizObjMap) {
        String entity = (String) bizObjMap.get("bostype");
        DynamicObject mapping = mapping(entity);
        if (mapping == null) {
            return Collections.emptyList();
        }
        Object entryId = bizObjMap.get("entryId");
        return Collections.singletonList(line(mapping, new BizModel(mapping.getLong("model")), entity, String.valueOf(bizObjMap.get("id")),
                entryId == null ? null : entryId.toString(), bizObjMap::get));
    }

    static DynamicObject mapping(String entity) {
        DynamicObject[] mappings = BusinessDataServiceHelper.load(MAPPING, "id", new QFilter[] {new QFilter("billentity", "=", entity)});
        return mappings.length == 0 ? null : mappings[0];
    }

    /** Members from the mapped fields or fixed members, the period of the bill's date, the amount and the setting. */
    private static Line line(DynamicObject mapping, BizModel bizModel, String entity, String billId, String entryId, Function<String, Object> values) {
        Long modelId = bizModel.getId();
        Map<String, String> members = new HashMap<>();
        for (DynamicObject dim : mapping.getDynamicObjectCollection("dimentry")) {
            String field = dim.getString("field");
            Object value = StringUtils.isEmpty(field) ? dim.getString("member") : values.apply(field);
            members.put(dim.getString("dimension"), value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                    : value == null ? null : value.toString());
        }
        Object date = StringUtils.isEmpty(mapping.getString("datefield")) ? null : values.apply(mapping.getString("datefield"));
        if (date instanceof Date) {
            CalendarHelper helper = new CalendarHelper((Date) date);
            if (bizModel.isEBByModel()) {
                members.put(SysDimensionEnum.Year.getNumber(), BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear()));
                members.put(SysDimensionEnum.Period.getNumber(), BgPeriodUtils.getPeriodMonth(helper.getCurrentlyMonth()));
            } else {
                members.put(SysDimensionEnum.BudgetPeriod.getNumber(), BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(), helper.getCurrentlyMonth()));
            }
        }
        Object amount = values.apply(mapping.getString("amountfield"));
        BgControlSetting setting = setting(modelId, mapping.getLong("bizmodel"), members.get(SysDimensionEnum.Account.getNumber()));
        return new Line(mapping, entity, billId, entryId, new ControlParam(bizModel, setting, members),
                amount == null || "".equals(amount) ? BigDecimal.ZERO : plain(new BigDecimal(amount.toString())));
    }

    /**
     * The model's control setting for the account: a row for the account itself before one for every account
     * (empty account); a row without business model holds for all business models.
     */
    static BgControlSetting setting(Long modelId, Long bizModelId, String account) {
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query(SETTING, "bizmodel, account, settingtype, periodtype, currperiod, noctrl, beyond",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            if (row.getLong("bizmodel") != 0L && !Objects.equals(row.getLong("bizmodel"), bizModelId)) {
                continue;
            }
            if (StringUtils.isEmpty(row.getString("account"))) {
                found = found == null ? row : found;
            } else if (row.getString("account").equals(account)) {
                found = row;
            }
        }
        if (found == null) {
            return null;
        }
        BgControlPeriodTypeEnum periodType = BgControlPeriodTypeEnum.getByNumber(found.getString("periodtype"));
        BgControlSetting setting = new BgControlSetting(BgControlSettingTypeEnum.getByNumber(found.getString("settingtype")),
                periodType == null ? BgControlPeriodTypeEnum.MONTH : periodType, found.getBoolean("currperiod"));
        setting.setNoCtrl(found.getBoolean("noctrl"));
        setting.setBeyond(found.getBoolean("beyond"));
        return setting;
    }

    /**
     * Adjustment check: the adjustments (members as "dim_member" joined by "!" → amount) of the cells inside the
     * balance, each member the balance's own or one below it and the period the balance's own or one of the
     * setting's periods.
     */
    static void adjustCheck(ControlParam param, Map<String, BigDecimal> adjustValues) {
        BigDecimal amount = BigDecimal.ZERO;
        if (adjustValues != null) {
            Set<String> periods = periods(param);
            for (Map.Entry<String, BigDecimal> value : adjustValues.entrySet()) {
                if (covers(param, periods, value.getKey())) {
                    amount = amount.add(value.getValue());
                }
            }
        }
        param.setAdjustCheckAmount(amount);
    }

    private static boolean covers(ControlParam param, Set<String> periods, String memberKey) {
        IModelCacheHelper cache = param.getBizModel().getModelCache();
        for (String part : memberKey.split("!")) {
            String dim = part.substring(0, part.indexOf('_'));
            String number = part.substring(part.indexOf('_') + 1);
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim) || SysDimensionEnum.Period.getNumber().equals(dim)) {
                String periodDim = param.isEbByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
                if (!number.equals(param.getMembers().get(periodDim))
                        && periods.stream().noneMatch(p -> number.equals(param.isEbByModel() ? p.substring(p.indexOf('_') + 1) : p))) {
                    return false;
                }
                continue;
            }
            String own = param.getMembers().get(dim);
            if (own != null && !isSelfOrBelow(cache, dim, own, number)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSelfOrBelow(IModelCacheHelper cache, String dim, String ancestor, String number) {
        Member member = cache.getMember(dim, null, number);
        while (member != null && !ancestor.equals(member.getNumber()) && !member.getNumber().equals(member.getParentNumber())) {
            member = member.getParentNumber() == null ? null : cache.getMember(dim, null, member.getParentNumber());
        }
        return ancestor.equals(number) || member != null && ancestor.equals(member.getNumber());
    }

    /** The member key without the period members, as the records keep it. */
    static String memberKey(ControlParam param) {
        StringBuilder key = new StringBuilder();
        param.getMembers().forEach((dim, number) -> {
            if (!periodDims(param).contains(dim)) {
                key.append(key.length() == 0 ? "" : "!").append(dim).append('_').append(number);
            }
        });
        return key.toString();
    }

    private static List<String> periodDims(ControlParam param) {
        return param.isEbByModel() ? List.of(SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber())
                : List.of(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    /** Full numbers of the setting's budget periods, or the member's own period without a setting. */
    static Set<String> periods(ControlParam param) {
        Set<String> periods = new LinkedHashSet<>();
        for (List<String> period : param.getBgPeriod()) {
            periods.add(param.isEbByModel() ? period.get(0) + "_" + period.get(1) : period.get(1));
        }
        if (periods.isEmpty() && param.getFullPeriodNumber(true) != null) {
            periods.add(param.getFullPeriodNumber(true));
        }
        return periods;
    }

    /**
     * Budget from the cube of the account's dataset over the periods, occupation and execution from the valid records over the
     * same periods, leaving out the records of the given bills.
     */
    static void fill(ControlParam param, Collection<String> exceptBillIds, boolean defaultZero) {
        Set<String> periods = periods(param);
        List<String> periodDims = periodDims(param);
        BigDecimal budget = defaultZero ? BigDecimal.ZERO : null;
        Member account = param.getBizModel().getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null,
                param.getMembers().get(SysDimensionEnum.Account.getNumber()));
        if (account != null && account.getDatasetId() != null && !periods.isEmpty()) {
            Map<String, Set<String>> range = new LinkedHashMap<>();
            param.getMembers().forEach((dim, number) -> range.put(dim, Collections.singleton(number)));
            if (param.isEbByModel()) {
                range.put(periodDims.get(0), periods.stream().map(p -> p.substring(0, p.indexOf('_'))).collect(Collectors.toSet()));
                range.put(periodDims.get(1), periods.stream().map(p -> p.substring(p.indexOf('_') + 1)).collect(Collectors.toSet()));
            } else {
                range.put(periodDims.get(0), periods);
            }
            for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(param.getBizModel().getId(), account.getDatasetId(), range))) {
                String period = param.isEbByModel() ? cell.getMemberMap().get(periodDims.get(0)) + "_" + cell.getMemberMap().get(periodDims.get(1))
                        : cell.getMemberMap().get(periodDims.get(0));
                if (periods.contains(period)) {
                    budget = add(budget, new BigDecimal(cell.getValue().toString()));
                }
            }
        }
        param.setBudget(budget);
        BigDecimal occupation = null;
        BigDecimal execute = null;
        for (DynamicObject row : QueryServiceHelper.query(RECORD, "billid, type, amount", new QFilter("model", "=", param.getBizModel().getId())
                .and("memberkey", "=", memberKey(param)).and("period", "in", periods).and("status", "=", VALID).toArray())) {
            if (exceptBillIds.contains(row.getString("billid"))) {
                continue;
            }
            if (OCCUPATION.equals(row.getString("type"))) {
                occupation = add(occupation, row.getBigDecimal("amount"));
            } else {
                execute = add(execute, row.getBigDecimal("amount"));
            }
        }
        param.setOccupation(occupation);
        param.setExecute(execute);
    }

    private static BigDecimal add(BigDecimal sum, BigDecimal value) {
        return plain(sum == null ? value : sum.add(value));
    }

    private static BigDecimal plain(BigDecimal value) {
        BigDecimal result = value.stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /**
     * Per member key of the controlled lines: [the lines' amount summed over the setting's periods, the balance
     * available to them], both at the balance-check precision when one is set. Occupation counts unless the
     * model's balance check leaves it out.
     */
    static Map<String, BigDecimal[]> figures(List<Line> lines, Set<String> billIds, boolean isRequest) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        Map<String, List<IControlParam>> params = new HashMap<>();
        Map<String, Boolean> isEb = new HashMap<>();
        for (Line line : lines) {
            if (line.param.getSetting() != null) {
                String key = line.param.getMemberKeyByBudget();
                amounts.merge(key, line.amount, BigDecimal::add);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(line.param);
                isEb.put(key, line.param.isEbByModel());
            }
        }
        List<IControlParam> firsts = new ArrayList<>();
        params.values().forEach(list -> firsts.add(list.get(0)));
        BalanceCheckUtils.handleBalanceCheckControlParam(firsts, isRequest);
        Map<String, BigDecimal> sums = new HashMap<>(amounts);
        BalanceCheckUtils.calcSumPeriodAmount(null, sums, new HashMap<>(amounts), params, isEb, new HashSet<>());
        Map<String, BigDecimal[]> figures = new LinkedHashMap<>();
        for (String key : amounts.keySet()) {
            ControlParam param = (ControlParam) params.get(key).get(0);
            fill(param, billIds, true);
            BigDecimal available = param.getBudget();
            if (param.getExecute() != null) {
                available = available.subtract(param.getExecute());
            }
            if (param.getOccupation() != null && !Boolean.FALSE.equals(param.getBalanceCheckOccupation())) {
                available = available.subtract(param.getOccupation());
            }
            BigDecimal amount = sums.get(key);
            if (param.getBalanceCheckPrecision() != null) {
                available = available.setScale(param.getBalanceCheckPrecision(), RoundingMode.HALF_UP);
                amount = amount.setScale(param.getBalanceCheckPrecision(), RoundingMode.HALF_UP);
            }
            figures.put(key, new BigDecimal[] {amount, available});
        }
        return figures;
    }

    /**
     * Fails with every member key whose positive amount is more than its available balance, unless its setting
     * leaves the balance not controlled or allows exceeding it.
     */
    static ControlResult check(List<Line> lines, Set<String> billIds, boolean isRequest) {
        Set<String> free = new HashSet<>();
        lines.stream().filter(line -> line.param.getSetting() != null && (line.param.getSetting().isNoCtrl() || line.param.getSetting().isBeyond()))
                .forEach(line -> free.add(line.param.getMemberKeyByBudget()));
        StringBuilder message = new StringBuilder();
        figures(lines, billIds, isRequest).forEach((key, figure) -> {
            if (!free.contains(key) && figure[0].signum() > 0 && figure[0].compareTo(figure[1]) > 0) {
                message.append(ResManager.loadResFormat("预算余额不足：%1，可用余额%2，本次%3。", "ControlEngine_1", "epm-eb-business",
                        key, figure[1].toPlainString(), figure[0].toPlainString()));
            }
        });
        return new ControlResult(message.length() == 0, message.length() == 0 ? null : message.toString());
    }

    static Set<String> billIds(List<Line> lines) {
        Set<String> billIds = new HashSet<>();
        lines.forEach(line -> billIds.add(line.billId));
        return billIds;
    }

    /** One filter per bill or bill entry that the parameter names. */
    static List<QFilter> targets(IControlParameter parameter) {
        AbstractCalcParameter calc = parameter.getCalcParameter();
        List<QFilter> targets = new ArrayList<>();
        if (calc instanceof CalcEntryIdParameter) {
            targets.add(target(calc.getEntityNumber(), ((CalcEntryIdParameter) calc).getBizId(), ((CalcEntryIdParameter) calc).getEntryId()));
        } else if (calc instanceof CalcBizIdParameter) {
            targets.add(target(calc.getEntityNumber(), ((CalcBizIdParameter) calc).getBizId(), null));
        } else if (calc instanceof CalcObjectParameter && ((CalcObjectParameter) calc).getBizObject() != null) {
            targets.add(target(calc.getEntityNumber(), String.valueOf(((CalcObjectParameter) calc).getBizObject().getPkValue()), null));
        } else if (calc instanceof CalcObjectParameter) {
            for (Map<String, Object> map : ((CalcObjectParameter) calc).getBizObjMaps()) {
                Object entryId = map.get("entryId");
                targets.add(target((String) map.get("bostype"), String.valueOf(map.get("id")), entryId == null ? null : entryId.toString()));
            }
        }
        return targets;
    }

    static QFilter target(String entity, String billId, String entryId) {
        QFilter filter = new QFilter("billentity", "=", entity).and("billid", "=", billId);
        return StringUtils.isEmpty(entryId) ? filter : filter.and("entryid", "=", entryId);
    }

    /** Sets the status of the records that pass the filter, and the request that replaced them when given. */
    static void setStatus(QFilter filter, String status, String replacedBy) {
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, "id", filter.toArray());
        for (DynamicObject record : records) {
            record.set("status", status);
            record.set("replacedby", replacedBy);
        }
        SaveServiceHelper.save(records);
    }

    static void insert(Line line, String type, BigDecimal amount, IControlParameter parameter) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("model", line.param.getBizModel().getId());
        record.set("billentity", line.entity);
        record.set("billid", line.billId);
        record.set("entryid", line.entryId);
        record.set("memberkey", memberKey(line.param));
        record.set("period", line.param.getFullPeriodNumber(true));
        record.set("amount", amount);
        record.set("type", type);
        record.set("status", VALID);
        record.set("requestid", RequestContext.get().getTraceId());
        record.set("upstreamid", parameter.getDataManager().getUpstreamId());
        record.set("applier", parameter.getApplier());
        record.set("operation", operation(parameter));
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
