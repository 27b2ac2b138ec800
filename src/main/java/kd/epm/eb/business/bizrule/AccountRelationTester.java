/*
 * Keeps three sets of rule ids (predecessors, the current group and successors) and answers
 * whether an ordered pair of ids forms an edge into or out of the current group. Callers add
 * predecessors and successors one at a time and replace the current group as a whole set, while
 * the init flag is only stored and read back.
 */
package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.Set;

public class AccountRelationTester {

	private boolean isInit; /*是否已经初始化*/

	private Set<Long> precursors = new HashSet<>(); /*前驱节点*/

	private Set<Long> currentRule = new HashSet<>(); /*当前节点*/

	private Set<Long> successors = new HashSet<>(); /*后继节点*/


	public AccountRelationTester(boolean isInit) {
		this.isInit = isInit;
	}

	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean init) {
		isInit = init;
	}

	public void addPrecursor(Long ruleId) {
		precursors.add(ruleId);
	}

	public void addSuccessor(Long ruleId) {
		successors.add(ruleId);
	}

	/**
	 * The caller's set is stored as is, so later changes to it show up here, and passing null
	 * makes testRelation and testCurrent throw.
	 */
	public void setCurrentRule(Set<Long> currentRule) {
		this.currentRule = currentRule;
	}

	public Set<Long> getCurrentRule() {
		return currentRule;
	}

	/**
	 * Example: with precursors {1}, current {2} and successors {3}, the pairs (1,2) and (2,3)
	 * return true but (1,3) returns false, because one side of the pair must be in the current
	 * group.
	 */
	public boolean testRelation(Long preRuleId,Long nextRuleId){
		if(precursors.contains(preRuleId) && currentRule.contains(nextRuleId))return true;
		if(currentRule.contains(preRuleId) && successors.contains(nextRuleId))return true;
		return false;
	}

	public boolean testPrecursor(Long ruleId){
		return precursors.contains(ruleId);
	}

	public boolean testCurrent(Long ruleId){
		return currentRule.contains(ruleId);
	}

	public boolean testSuccessor(Long ruleId){
		return successors.contains(ruleId);
	}

}
