/*
 * A member combination with an amount. getParentMemberkeyByBudget yields only those parent-account
 * keys that appear in the given map of model id to dimension_member strings.
 */
package kd.epm.eb.control.face;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BizModel;

/**
 * 带金额的控制成员组合，金额可向上级科目汇总
 */
public interface IControlAmount {

    BizModel getBizModel();

    Member getMember(boolean isBudget, String dimNumber);

    /**
     * 科目换成各上级科目后的数据 key，只取 members（体系 id → "维度_成员"）中出现的上级科目
     */
    Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members);
}
