/*
 * Read access to one model's dimensions, members, views, datasets and business models, obtained
 * through ModelCacheContext. Member lookups take a dimension number and a view id, so the same
 * member number can resolve differently per view. DataLockService and DimMembPermHelper resolve
 * the view per business model first and then expand members through the ranged form of getMember.
 */
package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 一个体系的维度、成员、视图、数据集与业务模型。视图 id 为空或 0 时取维度本身的成员树。
 */
public interface IModelCacheHelper {

    Model getModelobj();

    Dimension getDimension(String dimNumber);

    /** 体系的全部维度，按维度顺序 */
    List<Dimension> getDimensionList();

    /** 数据集的维度 */
    List<Dimension> getDimensionList(Long datasetId);

    /** 业务模型下各数据集的维度，按维度顺序 */
    List<Dimension> getDimensionListByBusModel(Long busModelId);

    Map<String, Dimension> getDimensionMap();

    String[] getDimensionNums(Long datasetId);

    Dataset getDataSet(Long datasetId);

    /**
     * Maps a dataset to its business model id; callers in this package pass the result on as
     * bizModelId.
     */
    Long getBusModelByDataSet(Long datasetId);

    /** 业务模型指定了视图的维度：维度编码 → 视图 id */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /** 体系的每个维度：业务模型指定的视图，没有指定的取 0（维度本身） */
    Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId);

    Map<String, Long> getViewsByDataSet(Long datasetId);

    Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber);

    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    Member getMember(String dimNumber, Long viewId, String number);

    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** 以 number 为起点按范围（RangeEnum 的序号）取成员，按树的先序 */
    List<Member> getMember(String dimNumber, Long viewId, String number, int range);

    /** 编码在 numbers 中的成员，按树的先序 */
    List<Member> getMembers(String dimNumber, Long viewId, Collection<String> numbers);

    /** 先在业务模型指定的视图中找，找不到再在维度本身中找 */
    Member getMemberByAnyView(Long busModelId, String dimNumber, String number);

    Member getRootMember(String dimNumber, Long viewId);

    List<Member> getLevelMembers(String dimNumber, int level, Long viewId, boolean onlyLeaf);
}
