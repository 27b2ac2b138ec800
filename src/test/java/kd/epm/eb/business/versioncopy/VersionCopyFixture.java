/*
 * Builds one planning model in the store for version-copy tests and exposes the ids needed to
 * address it. The constructor saves six dimensions and then their members through member. member
 * records each number-to-id pair in members, so later parents and conditions can be resolved by
 * number. It then saves a business model and a dataset listing every dimension, and finally reads
 * the model cache and the cached dataset. condition and entity turn member numbers into the DTOs
 * the copy service reads.
 */
package kd.epm.eb.business.versioncopy;

import static kd.epm.eb.Rows.save;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * A model in the store: versions V1, V2; trails T1, T2, T3 under AuditTrail; entities E1, E2; data type
 * Budget; period FY2024; metrics Money, Qty under Metric; business model B1 with one dataset.
 */
public class VersionCopyFixture {

    public final long modelId;
    public final long bizModelId;
    /**
     * Dimension number to saved id, kept in insertion order.
     */
    public final Map<String, Long> dims = new LinkedHashMap<>();
    /**
     * Member number to saved id across all dimensions; a repeated number would overwrite the
     * earlier id.
     */
    public final Map<String, Long> members = new LinkedHashMap<>();
    public final Dataset dataset;
    public final IModelCacheHelper cache;
    public VersionCopyFixture() {
        modelId = save("epm_model", "number", "VC", "name", "Version copy").getLong("id");
        // dseq runs from 1 to 6 in the order of the array.
        int seq = 0;
        for (String dim : new String[]{"Entity", "Version", "AuditTrail", "DataType", "BudgetPeriod", "Metric"}) {
            dims.put(dim, save("epm_dimension", "model", modelId, "number", dim, "name", dim + "维", "dseq", ++seq).getLong("id"));
        }
        member("epm_versionmembertree", "Version", "V1", null);
        member("epm_versionmembertree", "Version", "V2", null);
        // The trail and metric roots are saved before their children, because member looks up the
        // parent id by number in members.
        member("epm_audittrailmembertree", "AuditTrail", "AuditTrail", null);
        for (String trail : new String[]{"T1", "T2", "T3"}) {
            member("epm_audittrailmembertree", "AuditTrail", trail, "AuditTrail");
        }
        member("epm_entitymembertree", "Entity", "E1", null);
        member("epm_entitymembertree", "Entity", "E2", null);
        member("epm_datatypemembertree", "DataType", "Budget", null);
        member("epm_bperiodmembertree", "BudgetPeriod", "FY2024", null);
        member("epm_metricmembertree", "Metric", "Metric", null);
        member("epm_metricmembertree", "Metric", "Money", "Metric");
        member("epm_metricmembertree", "Metric", "Qty", "Metric");
        bizModelId = save("eb_businessmodel", "model", modelId, "number", "B1", "name", "B1").getLong("id");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", modelId);
        ds.set("number", "DS1");
        ds.set("name", "数据集1");
        ds.set("businessmodel", bizModelId);
        // Each dimension becomes one entry row, so the dataset spans all six.
        dims.values().forEach(dim -> ds.getDynamicObjectCollection("entryentity").addNew().set("dimension", dim));
        SaveServiceHelper.save(new DynamicObject[]{ds});
        // The cache is taken after all saves, and the dataset is read through it by the id
        // assigned on save.
        cache = ModelCacheContext.getOrCreate(modelId);
        dataset = cache.getDataSet(ds.getLong("id"));
    }

    private void member(String tree, String dim, String number, String parent) {
        // dseq is the count of members already saved: the call's arguments are evaluated before
        // put, so it starts at 0 and keeps growing across all trees. A null parent stores a null
        // parent field.
        members.put(number, save(tree, "model", modelId, "dimension", dims.get(dim), "number", number, "name", number + "名",
                "parent", parent == null ? null : members.get(parent), "dseq", members.size()).getLong("id"));
    }

    /**
     * Each member becomes a condition row holding its id as a string, its number and its fixture
     * name. An unknown number gets the string "null" as its id.
     */
    public VersionCopyConditionDto condition(String type, String dim, String... numbers) {
        VersionCopyConditionDto dto = new VersionCopyConditionDto();
        dto.setType(type);
        dto.setDimNumber(dim);
        for (String number : numbers) {
            dto.getConditions().add(new MemberCondition(String.valueOf(members.get(number)), number, number + "名"));
        }
        return dto;
    }

    /** Copy V1 to V2, trail T1 to T2, in business model B1 and its dataset. */
    public VersionCopySchemeExecuteEntity entity(VersionCopyConditionDto... conditions) {
        VersionCopySchemeExecuteEntity entity = new VersionCopySchemeExecuteEntity();
        entity.setModelId(modelId);
        // Only B1 and its one dataset are in scope; tests widen these lists through the same
        // setters.
        entity.setBusinessModelId(List.of(bizModelId));
        entity.setDateSetList(List.of(dataset));
        entity.setVersion_1("V1");
        entity.setVersion_1_id(members.get("V1"));
        entity.setVersionName_1("V1名");
        entity.setVersion_2("V2");
        entity.setVersion_2_id(members.get("V2"));
        entity.setVersionName_2("V2名");
        entity.setTrial_1(List.of("T1"));
        entity.setTrial_1_ids(List.of(members.get("T1")));
        entity.setTrialName_1(List.of("T1名"));
        entity.setTrial_2(List.of("T2"));
        entity.setTrial_2_ids(List.of(members.get("T2")));
        entity.setTrialName_2(List.of("T2名"));
        // List.of over the varargs gives an unmodifiable list, which is empty when no conditions
        // are passed.
        entity.setVersionCopyConditionDtoList(List.of(conditions));
        return entity;
    }
}
