// Stand-in for the business-rule engine's per-run cache context (a type the rule context holds).
package kd.epm.eb.olap.impl.bizrule;

public class RuleExecutionCacheContext {
}
