/*
 * Holds one member combination under one control setting, with budget, occupation and execute
 * amounts and the balance derived from them. The constructor filters members to the model's
 * dimensions in dimension order, and that order shapes the member key. Period lists come from
 * BgPeriodUtils with the model's EB flag; getHasActualPeriods stays null until calcHasPeriods
 * runs. The adjust-check getters add adjustCheckAmount to budget and balance.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 一个维度成员组合（维度编码 → 成员编码，按体系的维度顺序）在其控制方式下的控制参数与余额
 */
public class ControlParam implements IControlParam, IControlAmount {

    /**
     * Setting types that accumulate across periods; isAddup tests membership.
     */
    private static final Set<BgControlSettingTypeEnum> ADDUP = EnumSet.of(BgControlSettingTypeEnum.MONTH_ADDUP,
            BgControlSettingTypeEnum.QUARTER_ADDUP, BgControlSettingTypeEnum.HALFYEAR_ADDUP,
            BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP, BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP,
            BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP, BgControlSettingTypeEnum.YEAR_MODEL_ADDIP,
            BgControlSettingTypeEnum.QUARTER_MODEL_ADDUP, BgControlSettingTypeEnum.MONTH_MODEL_ADDUP,
            BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS);
    /**
     * The month-based subset of ADDUP; isMonthAddUp tests membership.
     */
    private static final Set<BgControlSettingTypeEnum> MONTH_ADDUP = EnumSet.of(BgControlSettingTypeEnum.MONTH_ADDUP,
            BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP, BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP,
            BgControlSettingTypeEnum.MONTH_MODEL_ADDUP, BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS);

    private final BizModel bizModel;
    private final BgControlSetting setting;
    /**
     * A LinkedHashMap, so iteration follows the order in which the constructor inserted members,
     * which is the model's dimension order.
     */
    private final Map<String, String> members = new LinkedHashMap<>();
    private BigDecimal budget;
    private BigDecimal occupation;
    private BigDecimal execute;
    private Integer balanceCheckPrecision;
    private Boolean balanceCheckOccupation;
    /**
     * Null until calcHasPeriods runs.
     */
    private Collection<String> hasActualPeriods;
    /**
     * Starts at zero, so the adjust-check getters equal plain budget and balance when no
     * adjustment is set.
     */
    private BigDecimal adjustCheckAmount = BigDecimal.ZERO;

    /**
     * @param members 维度编码 → 成员编码；只取体系的维度，按维度顺序保存
     */
    public ControlParam(BizModel bizModel, BgControlSetting setting, Map<String, String> members) {
        this.bizModel = bizModel;
        this.setting = setting;
        // Only model dimensions with a non-null member are copied. Keys of other dimensions are
        // dropped, and missing dimensions are left out rather than stored as null.
        for (Dimension dimension : bizModel.getDimensions()) {
            if (members.get(dimension.getNumber()) != null) {
                this.members.put(dimension.getNumber(), members.get(dimension.getNumber()));
            }
        }
    }

    public Map<String, String> getMembers() {
        return members;
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public kd.epm.eb.common.model.Member getMember(boolean isBudget, String dimNumber) {
        // isBudget is not consulted; the member always comes from this combination.
        String number = members.get(dimNumber);
        return number == null ? null : new kd.epm.eb.common.model.Member(new Dimension(dimNumber), number);
    }

    @Override
    public String getFullPeriodNumber(boolean isBudget) {
        // Two-dimension model: year and period are joined by an underscore, e.g. Y1 and P03 give
        // Y1_P03. Null if either is absent.
        if (isEbByModel()) {
            String year = members.get(SysDimensionEnum.Year.getNumber());
            String period = members.get(SysDimensionEnum.Period.getNumber());
            return year == null || period == null ? null : year + "_" + period;
        }
        return members.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    @Override
    public Date getBizTime() {
        return BgPeriodUtils.parseBizTime(this);
    }

    @Override
    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    @Override
    public BigDecimal getOccupation() {
        return occupation;
    }

    public void setOccupation(BigDecimal occupation) {
        this.occupation = occupation;
    }

    @Override
    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    @Override
    public BigDecimal getBalance() {
        // Null amounts count as zero: budget 100, occupation 30 and execute null give 70; all null
        // give 0.
        BigDecimal balance = budget == null ? BigDecimal.ZERO : budget;
        if (occupation != null) {
            balance = balance.subtract(occupation);
        }
        return execute == null ? balance : balance.subtract(execute);
    }

    @Override
    public boolean isEbByModel() {
        return bizModel.isEBByModel();
    }

    @Override
    public boolean isAddup() {
        // A null setting counts as non-cumulative.
        return setting != null && ADDUP.contains(setting.getSettingType());
    }

    @Override
    public boolean isMonthAddUp() {
        return setting != null && MONTH_ADDUP.contains(setting.getSettingType());
    }

    @Override
    public void calcHasPeriods() {
        List<String> periods = new ArrayList<>();
        // Each entry of getAcPeriod is a list. In a two-dimension model its first two elements are
        // joined, otherwise only the second is used: ["Y1","P03"] gives Y1_P03 or P03.
        for (List<String> period : getAcPeriod()) {
            periods.add(isEbByModel() ? period.get(0) + "_" + period.get(1) : period.get(1));
        }
        hasActualPeriods = periods;
    }

    @Override
    public List<List<String>> getBgPeriod() {
        return BgPeriodUtils.getBgPeriod(isEbByModel(), this);
    }

    @Override
    public List<List<String>> getAcPeriod() {
        return BgPeriodUtils.getAcPeriod(isEbByModel(), this);
    }

    @Override
    public Collection<String> getHasActualPeriods() {
        return hasActualPeriods;
    }

    @Override
    public String getMemberKeyByBudget() {
        // The model id is followed by "!dim_member" for each member in stored order. For model 7
        // with Account A1 before Entity E1 this gives 7!Account_A1!Entity_E1.
        StringBuilder key = new StringBuilder().append(bizModel.getId());
        members.forEach((dim, number) -> key.append('!').append(dim).append('_').append(number));
        return key.toString();
    }

    @Override
    public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> allMembers) {
        Set<String> parentKeys = new LinkedHashSet<>();
        String account = SysDimensionEnum.Account.getNumber();
        // allMembers maps a model id to "dimension_member" strings. With no account member or no
        // entry for this model, the result is empty.
        Set<String> used = allMembers == null ? null : allMembers.get(bizModel.getId());
        if (members.get(account) == null || used == null) {
            return parentKeys;
        }
        Member member = bizModel.getModelCache().getMember(account, null, members.get(account));
        // Walks up the account tree and stops at a missing member, an empty parent, or a member
        // that is its own parent, which ends the loop at a self-referencing root.
        while (member != null && StringUtils.isNotEmpty(member.getParentNumber()) && !member.getParentNumber().equals(member.getNumber())) {
            String parent = member.getParentNumber();
            // Only ancestors present in the used set yield a key; others are skipped, but the walk
            // continues above them.
            if (used.contains(account + "_" + parent)) {
                Map<String, String> parentMembers = new LinkedHashMap<>(members);
                parentMembers.put(account, parent);
                // The copy differs only in the account, and the constructor refilters by
                // dimension, so the parent key has the same layout as this one.
                parentKeys.add(new ControlParam(bizModel, setting, parentMembers).getMemberKeyByBudget());
            }
            member = bizModel.getModelCache().getMember(account, null, parent);
        }
        return parentKeys;
    }

    public Integer getBalanceCheckPrecision() {
        return balanceCheckPrecision;
    }

    @Override
    public void setBalanceCheckPrecision(int precision) {
        this.balanceCheckPrecision = precision;
    }

    public Boolean getBalanceCheckOccupation() {
        return balanceCheckOccupation;
    }

    @Override
    public void setBalanceCheckOccupation(Boolean occupation) {
        this.balanceCheckOccupation = occupation;
    }

    /**
     * 调整检查中落在本余额内的调整数合计
     */
    public void setAdjustCheckAmount(BigDecimal adjustCheckAmount) {
        this.adjustCheckAmount = adjustCheckAmount;
    }

    @Override
    public BigDecimal getAdjustCheckBudget() {
        // Null budget counts as zero before the adjustment is added.
        return (budget == null ? BigDecimal.ZERO : budget).add(adjustCheckAmount);
    }

    @Override
    public BigDecimal getAdjustCheckBalance() {
        // Adds the adjustment to the derived balance: balance 70 with adjustment -100 gives -30.
        return getBalance().add(adjustCheckAmount);
    }

    @Override
    public boolean getAdjustCheckBeyond() {
        // Reports beyond only when the adjustment lowers the amount and the adjusted balance is
        // negative: -100 on 70 gives -30 and true, while +10 on -50 gives -40 and false.
        return adjustCheckAmount.signum() < 0 && getAdjustCheckBalance().signum() < 0;
    }
}
