// Stand-in for the examine (check) engine's service: a model's examine groups from the store, cached per model.
package kd.epm.eb.business.examinev2.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExamineServiceImpl {

    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    private final Map<Long, DynamicObject[]> examineGroupCache = new ConcurrentHashMap<>();

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getExamineGroups(Long modelId) {
        return examineGroupCache.computeIfAbsent(modelId,
                id -> BusinessDataServiceHelper.load("eb_examinegroup", "id,number", new QFilter("model", "=", id).toArray()));
    }

    public void clearExamineGroupCache(Long modelId) {
        examineGroupCache.remove(modelId);
    }
}
