// Stand-in for the budget-control engine's balance query: balances of a bill's lines or of member
// combinations, the lines' members and orgs.
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.ControlEngine.Line;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BizModel;
import kd.epm.eb.control.impl.model.ControlParam;

public class QueryBalanceImpl {

    private final IControlParameter parameter;

    public QueryBalanceImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * One balance per member combination of the bill's lines, the bill's own records included.
     */
    public Collection<IBudgetBalance> queryBalance() {
        Map<String, IBudgetBalance> balances = new LinkedHashMap<>();
        for (Line line : ControlEngine.lines(parameter)) {
            balances.computeIfAbsent(line.param.getMemberKeyByBudget(), k -> {
                ControlEngine.fill(line.param, Collections.emptySet(), parameter.isDefaultZero());
                return line.param;
            });
        }
        return new ArrayList<>(balances.values());
    }

    /**
     * One balance per member map and setting: the model's control setting for the map's account when set
     * rules are asked for and one exists, otherwise one per control type asked for, in months. A member that the
     * model does not hold fails with EB090002.
     */
    public Collection<IBudgetBalance> queryMemberBalance() {
        CalcMemberParameter calc = (CalcMemberParameter) parameter.getCalcParameter();
        BizModel bizModel = new BizModel(calc.getModelId());
        List<IBudgetBalance> balances = new ArrayList<>();
        for (Map<String, String> members : calc.getMembers()) {
            for (Dimension dimension : bizModel.getDimensions()) {
                String number = members.get(dimension.getNumber());
                if (number != null && bizModel.getModelCache().getMember(dimension.getNumber(), null, number) == null) {
                    throw new KDBizException(new ErrorCode("EB090002", ResManager.loadResFormat("维度成员不存在：%1_%2",
                            "QueryBalanceImpl_0", "epm-eb-business", dimension.getNumber(), number)));
                }
            }
            List<BgControlSetting> settings = new ArrayList<>();
            BgControlSetting rule = calc.isHasQuerySetRule()
                    ? ControlEngine.setting(calc.getModelId(), calc.getBizModelId(), members.get(SysDimensionEnum.Account.getNumber())) : null;
            if (rule != null) {
                settings.add(rule);
            } else if (calc.getTypes() != null) {
                calc.getTypes().forEach(type -> settings.add(new BgControlSetting(BgControlSettingTypeEnum.getByNumber(type), BgControlPeriodTypeEnum.MONTH, false)));
            }
            for (BgControlSetting setting : settings) {
                ControlParam param = new ControlParam(bizModel, setting, members);
                ControlEngine.fill(param, Collections.emptySet(), parameter.isDefaultZero());
                if (parameter.isHasAdjustCheck()) {
                    ControlEngine.adjustCheck(param, parameter.getAdjustValueMap());
                }
                balances.add(param);
            }
        }
        return balances;
    }

    public Collection<IControlParam> queryDimenMember() {
        List<IControlParam> params = new ArrayList<>();
        ControlEngine.lines(parameter).forEach(line -> params.add(line.param));
        return params;
    }

    /**
     * Bill id → entry id (empty for a bill without entries) → {"Entity": org member number}.
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgNumbers() {
        Map<String, Map<String, Map<String, String>>> orgs = new LinkedHashMap<>();
        String entity = SysDimensionEnum.Entity.getNumber();
        for (Line line : ControlEngine.lines(parameter)) {
            Map<String, String> org = new HashMap<>(2);
            if (line.param.getMembers().get(entity) != null) {
                org.put(entity, line.param.getMembers().get(entity));
            }
            orgs.computeIfAbsent(line.billId, k -> new LinkedHashMap<>()).put(line.entryId == null ? "" : line.entryId, org);
        }
        return orgs;
    }
}
