/*
 * One listener instance receives Guava EventBus member-change and property-value-change events and
 * drops the cached data of the affected model. Both handlers clear the rule cache and the
 * examine-group cache, but only member changes also clear the data-lock cache. Each handler then
 * calls cacheBroadcast, which reads a global parameter on every call and publishes a cache reload
 * event for the model only when that parameter is true.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.eventbus.Subscribe;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.EbCacheManager;
import kd.epm.eb.common.eventbus.event.CacheReloadEvent;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;

public class BaseDataChangeEventListener {

	private static final Log log = LogFactory.getLog(BaseDataChangeEventListener.class);

	/**
	 * Holder idiom: the JVM initialises InnerClass on the first getInstance call, so the single
	 * instance is created lazily without explicit locking.
	 */
	private static class InnerClass{
		private static BaseDataChangeEventListener instance = new BaseDataChangeEventListener();
	}

	public static BaseDataChangeEventListener getInstance(){
		return InnerClass.instance;
	}

	private BaseDataChangeEventListener(){}

	/**
	 * The local caches are cleared before the broadcast; the lock service receives the whole event
	 * rather than only the model id.
	 */
	@Subscribe
	public void memberChangeListener(MemberChangeEvent event){
		log.info("监听到成员变动事件");
		// 规则
		RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
		// 审核v2
		ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());
		// 锁
		DataLockService.getInstance().clearCache(event);
		// 集群广播
		this.cacheBroadcast(event.getModelId());
	}

	/**
	 * Same sequence as memberChangeListener except that the data-lock cache is left untouched.
	 */
	@Subscribe
	public void propValueChangeListener(PropValueChangeEvent event){
		log.info("监听到属性值变动事件");
		// 规则
		RuleService.getInstance().deleteRuleFromCacheByModel(event.getModelId());
		// 审核v2
		ExamineServiceImpl.getInstance().clearExamineGroupCache(event.getModelId());
		// 集群广播
		this.cacheBroadcast(event.getModelId());
	}


	/**
	 * 模型集群缓存广播
	 *
	 * @param modelId 模型 id
	 */
	private void cacheBroadcast(Long modelId){
		// Starts as FALSE so that, if reading the parameter throws, the warning is logged and no
		// broadcast is sent.
		Boolean broadcastmodelcache = Boolean.FALSE;
		try{
			broadcastmodelcache = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
					"broadcastmodelcache", () -> Boolean.FALSE);
		}catch (Exception e){
			log.warn(e);
		}
		if (broadcastmodelcache) {
			CacheReloadEvent.CacheReloadPayload payload = new CacheReloadEvent.CacheReloadPayload();
			payload.setModelId(modelId);
			// The event name "memberChange" is used for property-value changes as well, and the
			// payload carries only the model id.
			CacheReloadEvent cacheReloadEvent = new CacheReloadEvent("memberChange",payload);
			EbCacheManager.getInstance().broadcastCache(cacheReloadEvent);
		}
	}

}
