/*
 * Mutable holder for the state of one rule-execution run: the input cells and model cache, graphs
 * of rules, template mappings, tuning limits for algorithm calculation and batching, and the
 * collections that gather progress and errors. The error-message, error-rule and log-detail lists
 * are CopyOnWriteArrayLists and the stash map is a ConcurrentHashMap, so concurrent adds to them
 * are safe by the JDK's contract. The other fields are plain, with no synchronisation in this
 * class. Getters return the live objects rather than copies, so callers change the shared state
 * directly, and setters can swap any collection for one of a different type.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Maps;
import com.google.common.graph.MutableGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.bizrule.entity.RuleExecLogDetail;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceBigText;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.Options;

/**
 * 规则执行上下文
 */
public class RuleExecutionContext {

	/**
	 * Holds the list passed in, not a copy.
	 */
	private List<BGCell> rawCells;
	
	private RuleExecuteTypeEnum ruleExecuteTypeEnum;
	
	private long modelId;
	
	private IModelCacheHelper modelCache;
	
	private RuleExecutionCacheContext ruleExecutionCacheContext;
	
	private MutableGraph<GraphNode> totalGraph;
	
	/**
	 * Starts as an empty HashMap rather than null, so callers can add to it without setting it
	 * first; the same holds for templateMap and templateModelMap.
	 */
	private Map<Long,Set<Long>> totalGraphOffMap = new HashMap<>(16);
	
	private MutableGraph<GraphNode> totalExeGraph;

	private RuleTemplateInfo ruleTemplateInfo;
	
	private List<RuleBo> allEnableRule;
	
	private DynamicObject logMain;
	
	private String example;
	
	private Map<Long, Set<String>> mapTemplateByRule;
	
	private Map<Long, Set<Long>> templateMap = new HashMap<>(10);

	private Map<Long, TemplateMemberModel> templateModelMap = new HashMap<>(16);
	
	private Map<String, String> bpMemberYearMap;
	
	private boolean templateScopeOpen = false;
	//算法计算成员数量限制值
	private int memberCalcLimit = 1000000;
	//算法分页最大页数
	private int algomaxpage = 1;
	//算法计算总数超过多少，分页
	private int algoLeafPageSize = 5000000;
	
	/**
	 * Like the tuning values above (member limit 1,000,000, max pages 1, leaf page size
	 * 5,000,000), this default is only stored and returned; nothing in this class reads or checks
	 * it.
	 */
	private int algoNotLeafPageSize = 1000000;
	
	/**
	 * Boxed Boolean defaulting to TRUE; unlike the int settings, setOlapCalcOpt can set it to
	 * null.
	 */
	private Boolean olapCalcOpt = Boolean.TRUE;
	
	private int exeBatchSize = 24;
	
	/**
	 * The defaults are 1 for min and 3 for max; the setters do not check that min stays at or
	 * below max.
	 */
	private int ruleBpMin = 1;
	
	private int ruleBpMax = 3;
	
	private Options options;
	
	private RuleInstanceBigText ruleInstanceBigText;
	
	/**
	 * The initial set is created as a raw type from the platform's utility package;
	 * setExecutedRules may replace it with any Set implementation.
	 */
	private Set<Long> executedRules = new ConcurrentHashSet();
	
	/**
	 * Keyed by rule id, with one RuleDetailInfo per rule.
	 */
	private ConcurrentHashMap<Long, RuleDetailInfo> ruleStashMap = new ConcurrentHashMap<>(16);

	/**
	 * Each add to a CopyOnWriteArrayList copies the backing array, so readers iterate a snapshot
	 * and concurrent adds do not throw ConcurrentModificationException.
	 */
	private List<String> execErrorRules = new CopyOnWriteArrayList<>();
	
	private List<String> errMsgs = new CopyOnWriteArrayList<>();

	private List<RuleExecLogDetail> logDetList = new CopyOnWriteArrayList<>();
	/**
	 * Leaves rawCells and modelCache null and modelId at 0 until the setters are called.
	 */
	public RuleExecutionContext() {
		super();
	}

	
	public RuleExecutionContext(List<BGCell> rawCells, long modelId,
			IModelCacheHelper modelCache) {
		super();
		this.rawCells = rawCells;
		this.modelId = modelId;
		this.modelCache = modelCache;
	}


	public List<BGCell> getRawCells() {
		return rawCells;
	}


	public void setRawCells(List<BGCell> rawCells) {
		this.rawCells = rawCells;
	}


	public RuleExecuteTypeEnum getRuleExecuteTypeEnum() {
		return ruleExecuteTypeEnum;
	}


	public void setRuleExecuteTypeEnum(RuleExecuteTypeEnum ruleExecuteTypeEnum) {
		this.ruleExecuteTypeEnum = ruleExecuteTypeEnum;
	}


	public long getModelId() {
		return modelId;
	}


	public void setModelId(long modelId) {
		this.modelId = modelId;
	}


	public IModelCacheHelper getModelCache() {
		return modelCache;
	}


	public void setModelCache(IModelCacheHelper modelCache) {
		this.modelCache = modelCache;
	}


	public RuleExecutionCacheContext getRuleExecutionCacheContext() {
		return ruleExecutionCacheContext;
	}


	public void setRuleExecutionCacheContext(
			RuleExecutionCacheContext ruleExecutionCacheContext) {
		this.ruleExecutionCacheContext = ruleExecutionCacheContext;
	}


	public MutableGraph<GraphNode> getTotalGraph() {
		return totalGraph;
	}


	public void setTotalGraph(MutableGraph<GraphNode> totalGraph) {
		this.totalGraph = totalGraph;
	}


	public Map<Long, Set<Long>> getTotalGraphOffMap() {
		return totalGraphOffMap;
	}


	public void setTotalGraphOffMap(Map<Long, Set<Long>> totalGraphOffMap) {
		this.totalGraphOffMap = totalGraphOffMap;
	}


	public MutableGraph<GraphNode> getTotalExeGraph() {
		return totalExeGraph;
	}


	public void setTotalExeGraph(MutableGraph<GraphNode> totalExeGraph) {
		this.totalExeGraph = totalExeGraph;
	}


	public RuleTemplateInfo getRuleTemplateInfo() {
		return ruleTemplateInfo;
	}


	public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
		this.ruleTemplateInfo = ruleTemplateInfo;
	}


	public List<RuleBo> getAllEnableRule() {
		return allEnableRule;
	}


	public void setAllEnableRule(List<RuleBo> allEnableRule) {
		this.allEnableRule = allEnableRule;
	}


	public DynamicObject getLogMain() {
		return logMain;
	}


	public void setLogMain(DynamicObject logMain) {
		this.logMain = logMain;
	}


	public String getExample() {
		return example;
	}


	public void setExample(String example) {
		this.example = example;
	}


	public Map<Long, Set<String>> getMapTemplateByRule() {
		return mapTemplateByRule;
	}


	public void setMapTemplateByRule(Map<Long, Set<String>> mapTemplateByRule) {
		this.mapTemplateByRule = mapTemplateByRule;
	}


	public Map<Long, Set<Long>> getTemplateMap() {
		return templateMap;
	}


	public void setTemplateMap(Map<Long, Set<Long>> templateMap) {
		this.templateMap = templateMap;
	}


	public Map<Long, TemplateMemberModel> getTemplateModelMap() {
		return templateModelMap;
	}


	public void setTemplateModelMap(
			Map<Long, TemplateMemberModel> templateModelMap) {
		this.templateModelMap = templateModelMap;
	}


	public boolean isTemplateScopeOpen() {
		return templateScopeOpen;
	}


	public void setTemplateScopeOpen(boolean templateScopeOpen) {
		this.templateScopeOpen = templateScopeOpen;
	}


	public int getMemberCalcLimit() {
		return memberCalcLimit;
	}


	public void setMemberCalcLimit(int memberCalcLimit) {
		this.memberCalcLimit = memberCalcLimit;
	}


	public int getAlgomaxpage() {
		return algomaxpage;
	}


	public void setAlgomaxpage(int algomaxpage) {
		this.algomaxpage = algomaxpage;
	}


	public int getAlgoLeafPageSize() {
		return algoLeafPageSize;
	}

	public void setAlgoLeafPageSize(int algoLeafPageSize) {
		this.algoLeafPageSize = algoLeafPageSize;
	}
	
	

	public int getAlgoNotLeafPageSize() {
		return algoNotLeafPageSize;
	}


	public void setAlgoNotLeafPageSize(int algoNotLeafPageSize) {
		this.algoNotLeafPageSize = algoNotLeafPageSize;
	}


	public Boolean getOlapCalcOpt() {
		return olapCalcOpt;
	}


	public int getExeBatchSize() {
		return exeBatchSize;
	}


	public void setExeBatchSize(int exeBatchSize) {
		this.exeBatchSize = exeBatchSize;
	}


	public int getRuleBpMin() {
		return ruleBpMin;
	}


	public void setRuleBpMin(int ruleBpMin) {
		this.ruleBpMin = ruleBpMin;
	}


	public int getRuleBpMax() {
		return ruleBpMax;
	}


	public void setRuleBpMax(int ruleBpMax) {
		this.ruleBpMax = ruleBpMax;
	}

	public void setOlapCalcOpt(Boolean olapCalcOpt) {
		this.olapCalcOpt = olapCalcOpt;
	}


	public Options getOptions() {
		return options;
	}


	public void setOptions(Options options) {
		this.options = options;
	}


	public Set<Long> getExecutedRules() {
		return executedRules;
	}


	public void setExecutedRules(Set<Long> executedRules) {
		this.executedRules = executedRules;
	}


	public ConcurrentHashMap<Long, RuleDetailInfo> getRuleStashMap() {
		return ruleStashMap;
	}


	public void setRuleStashMap(ConcurrentHashMap<Long, RuleDetailInfo> ruleStashMap) {
		this.ruleStashMap = ruleStashMap;
	}


	public List<String> getExecErrorRules() {
		return execErrorRules;
	}


	public void setExecErrorRules(List<String> execErrorRules) {
		this.execErrorRules = execErrorRules;
	}


	public List<String> getErrMsgs() {
		return errMsgs;
	}


	public void setErrMsgs(List<String> errMsgs) {
		this.errMsgs = errMsgs;
	}


	public List<RuleExecLogDetail> getLogDetList() {
		return logDetList;
	}


	public void setLogDetList(List<RuleExecLogDetail> logDetList) {
		this.logDetList = logDetList;
	}


	public Map<String, String> getBpMemberYearMap() {
		return bpMemberYearMap;
	}


	public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
		this.bpMemberYearMap = bpMemberYearMap;
	}


	public RuleInstanceBigText getRuleInstanceBigText() {
		return ruleInstanceBigText;
	}


	public void setRuleInstanceBigText(RuleInstanceBigText ruleInstanceBigText) {
		this.ruleInstanceBigText = ruleInstanceBigText;
	}


	/**
	 * Per-rule record holding the rule id, a successorDone flag and a map of string keys to string
	 * sets. The map starts empty unless the four-argument constructor supplies the caller's own
	 * map, which is stored as is and may be null.
	 */
	public static class RuleDetailInfo {
		private Long ruleId;
		private boolean successorDone;
		private Map<String, Set<String>> resultDataMap = Maps.newHashMap();

		/**
		 * Leaves ruleId null and successorDone false.
		 */
		public RuleDetailInfo() {
		}

		public RuleDetailInfo(Long ruleId) {
			this.ruleId = ruleId;
		}

		public RuleDetailInfo(Long ruleId, boolean successorDone) {
			this.ruleId = ruleId;
			this.successorDone = successorDone;
		}

		public RuleDetailInfo(Long ruleId, boolean successorDone, Map<String, Set<String>> resultDataMap) {
			this.ruleId = ruleId;
			this.successorDone = successorDone;
			this.resultDataMap = resultDataMap;
		}

		public Long getRuleId() {
			return ruleId;
		}

		public void setRuleId(Long ruleId) {
			this.ruleId = ruleId;
		}

		public boolean isSuccessorDone() {
			return successorDone;
		}

		public void setSuccessorDone(boolean successorDone) {
			this.successorDone = successorDone;
		}

		public Map<String, Set<String>> getResultDataMap() {
			return resultDataMap;
		}

		public void setResultDataMap(Map<String, Set<String>> resultDataMap) {
			this.resultDataMap = resultDataMap;
		}
	}
}
