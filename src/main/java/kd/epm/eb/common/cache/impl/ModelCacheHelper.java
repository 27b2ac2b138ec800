/*
 * Gives access to one model's dimensions, datasets, business-model views and members, loading each
 * part on first use and keeping it in this instance. Dimensions are read in dseq, id order, and
 * member trees live in each Dimension. Datasets and view maps are cached per id, misses included.
 * Member lookups find the dimension by number, take the tree for the requested view from it, then
 * search or walk that tree. View lookups go from dataset to business model to the business model's
 * view entries.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 从库中读取一个体系（epm_model）的维度（epm_dimension）、成员、视图（epm_dimensionview）、
 * 数据集（eb_dataset）与业务模型（eb_businessmodel），各部分在首次用到时读取。
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Every query here is filtered by this model id.
     */
    private final Long modelId;
    private Model model;
    private Map<String, Dimension> dimensionMap;
    private final Map<Long, Dataset> datasets = new HashMap<>();
    /**
     * Business model id to dimension number to view id; a null business model id is stored under
     * 0.
     */
    private final Map<Long, Map<String, Long>> busModelViews = new HashMap<>();

    public ModelCacheHelper(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public synchronized Model getModelobj() {
        if (model == null) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
            // A missing model record still gives a Model carrying only the id, which is cached, so
            // the record is not read again.
            model = row == null ? new Model(modelId, null, null, null, null)
                    : new Model(modelId, row.getString("number"), row.getString("name"), row.getString("reporttype"),
                            row.getString("sysperiod"));
        }
        return model;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        // Null when the model has no dimension with this number.
        return getDimensionMap().get(dimNumber);
    }

    @Override
    public List<Dimension> getDimensionList() {
        // A new list in dimensionMap order, so changing it leaves the cache as it was.
        return new ArrayList<>(getDimensionMap().values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        List<Dimension> dimensions = new ArrayList<>();
        // Follows the dataset's dimension order and drops numbers that are not dimensions of this
        // model.
        for (String number : getDimensionNums(datasetId)) {
            Dimension dimension = getDimension(number);
            if (dimension != null) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        // The set merges numbers across the business model's datasets, and the result follows
        // dimensionMap order, not dataset order.
        Set<String> numbers = new HashSet<>();
        QFilter filter = new QFilter("model", "=", modelId).and("businessmodel", "=", busModelId);
        // This query runs on every call; its result is not cached.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id", filter.toArray())) {
            numbers.addAll(Arrays.asList(getDimensionNums(row.getLong("id"))));
        }
        List<Dimension> dimensions = new ArrayList<>();
        for (Dimension dimension : getDimensionMap().values()) {
            if (numbers.contains(dimension.getNumber())) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    @Override
    public synchronized Map<String, Dimension> getDimensionMap() {
        if (dimensionMap == null) {
            dimensionMap = new LinkedHashMap<>();
            // Ordered by dseq, then id; a repeated number replaces the value but keeps its first
            // position.
            for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id,number,name,shortnumber",
                    new QFilter("model", "=", modelId).toArray(), "dseq,id")) {
                dimensionMap.put(row.getString("number"), new Dimension(modelId, row.getLong("id"),
                        row.getString("number"), row.getString("name"), row.getString("shortnumber")));
            }
        }
        return dimensionMap;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        // An unknown dataset gives an empty array.
        return dataset == null ? new String[0] : dataset.getDimensionList().toArray(new String[0]);
    }

    @Override
    public synchronized Dataset getDataSet(Long datasetId) {
        // Returns before the cache, so a null id is never stored.
        if (datasetId == null) {
            return null;
        }
        if (!datasets.containsKey(datasetId)) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
            // Missing records and datasets of another model are cached as null, and containsKey
            // above stops them from being read again.
            datasets.put(datasetId, row == null || row.getLong("model.id") != modelId ? null : Dataset.of(row));
        }
        return datasets.get(datasetId);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = getDataSet(datasetId);
        // Null when the dataset is unknown or belongs to another model.
        return dataset == null ? null : dataset.getBusModelId();
    }

    @Override
    public synchronized Map<String, Long> getViewsByBusModel(Long busModelId) {
        // The cached map is built once per id, even when empty, and the same instance is returned
        // to every later caller.
        return busModelViews.computeIfAbsent(busModelId == null ? 0L : busModelId, id -> {
            Map<String, Long> views = new HashMap<>();
            DynamicObject busModel = BusinessDataServiceHelper.loadSingle(id, "eb_businessmodel");
            if (busModel != null) {
                for (DynamicObject row : busModel.getDynamicObjectCollection("entryentity")) {
                    // Entries with view id 0 are skipped, so a dimension without a view is absent
                    // from the map; a repeated dimension number keeps the later view.
                    if (row.getLong("view.id") != 0L) {
                        views.put(row.getString("dimension.number"), row.getLong("view.id"));
                    }
                }
            }
            return views;
        });
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        Map<String, Long> views = new HashMap<>();
        Map<String, Long> busModelViews = getViewsByBusModel(busModelId);
        for (String number : getDimensionMap().keySet()) {
            // Each model dimension gets an entry, 0 for no view. For example, dimensions Entity
            // and Account with Account on view 101 give {Entity=0, Account=101}.
            views.put(number, busModelViews.getOrDefault(number, 0L));
        }
        return views;
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        Long busModelId = getBusModelByDataSet(datasetId);
        // No business model gives a fresh empty map.
        return busModelId == null ? new HashMap<>() : getViewsByBusModel(busModelId);
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        // Null when the business model sets no view for the dimension.
        return getViewsByBusModel(busModelId).get(dimNumber);
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewsByDataSet(datasetId).get(dimNumber);
    }

    private Collection<Member> members(String dimNumber, Long viewId) {
        Dimension dimension = getDimension(dimNumber);
        // Unknown dimension gives an empty list; a null view means the dimension's own tree.
        return dimension == null ? Collections.emptyList() : dimension.getTree(viewId).values();
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        Dimension dimension = getDimension(dimNumber);
        return dimension == null ? null : dimension.getMember(viewId, number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        // Linear scan in preorder; a null memberId matches nothing and gives null.
        for (Member member : members(dimNumber, viewId)) {
            if (member.getId().equals(memberId)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        List<Member> result = new ArrayList<>();
        Member member = getMember(dimNumber, viewId, number);
        if (member == null) {
            return result;
        }
        // Take A with children B (leaf) and C, where C has leaf D: ONLY gives A; DIRECTSUB gives
        // A, B, C; ALL gives A, B, C, D; ALL_DETAIL gives B, D; ALL_EXCLUDE gives B, C, D; any
        // other range gives an empty list.
        if (range == RangeEnum.ONLY.getIndex()) {
            result.add(member);
        } else if (range == RangeEnum.DIRECTSUB.getIndex()) {
            result.add(member);
            result.addAll(member.children);
        } else if (range == RangeEnum.ALL.getIndex()) {
            result.add(member);
            addDescendants(member, result);
        } else if (range == RangeEnum.ALL_DETAIL.getIndex()) {
            List<Member> all = new ArrayList<>(Collections.singletonList(member));
            addDescendants(member, all);
            // Leaf flags come from isleaf for the dimension's tree and from position in view
            // trees.
            all.stream().filter(Member::isLeaf).forEach(result::add);
        } else if (range == RangeEnum.ALL_EXCLUDE.getIndex()) {
            addDescendants(member, result);
        }
        return result;
    }

    /**
     * Depth-first preorder, with children in the seq order set by arrange.
     */
    private static void addDescendants(Member member, List<Member> result) {
        for (Member child : member.children) {
            result.add(child);
            addDescendants(child, result);
        }
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, Collection<String> numbers) {
        List<Member> result = new ArrayList<>();
        // Result follows tree order, not the order of numbers; numbers absent from the tree are
        // skipped, and numbers must be non-null.
        for (Member member : members(dimNumber, viewId)) {
            if (numbers.contains(member.getNumber())) {
                result.add(member);
            }
        }
        return result;
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, String number) {
        // Uses the business model's view for the dimension first; when none is set, the view is
        // null and both lookups search the dimension's own tree.
        Member member = getMember(dimNumber, getViewByBusModelAndDimNumber(busModelId, dimNumber), number);
        return member != null ? member : getMember(dimNumber, 0L, number);
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        Collection<Member> members = members(dimNumber, viewId);
        // The first entry in preorder is the first root by seq; other roots are not returned.
        return members.isEmpty() ? null : members.iterator().next();
    }

    @Override
    public List<Member> getLevelMembers(String dimNumber, int level, Long viewId, boolean onlyLeaf) {
        List<Member> result = new ArrayList<>();
        for (Member member : members(dimNumber, viewId)) {
            // Roots are level 1; with onlyLeaf false, every member at the level is returned.
            if (member.getLevel() == level && (!onlyLeaf || member.isLeaf())) {
                result.add(member);
            }
        }
        return result;
    }
}
