/*
 * Reads custom dimension properties ("eb_customproperty") and their values
 * ("eb_custompropertyvalue") for a model, and shapes the rows into lists, maps, CustomProperty and
 * PropertyObj objects. Some lookups use raw SQL, most use ORM queries, and the member lookups load
 * member entities with their "propertyentry" rows, turning each entry into a PropertyObj that
 * carries one value. The number-based member lookup also calls queryDimCustomProperties so it can
 * copy each property's type from the definitions. The single shared instance holds no mutable
 * state, so its methods can be called in any order.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

public class DimensionPropertyServiceHelper {
    private DimensionPropertyServiceHelper() {}

    /**
     * Created eagerly; the private constructor leaves this as the only instance, and since the
     * class has no fields, sharing it carries no state between callers.
     */
    private static final DimensionPropertyServiceHelper instance = new DimensionPropertyServiceHelper();

    public static DimensionPropertyServiceHelper getInstance() {
        return instance;
    }

    /**
     * Reads ids with plain SQL through the "epm" route. With no ORDER BY the row order is whatever
     * the database returns, unlike the dseq-ordered ORM overloads.
     */
    public List<Long> queryDimensionPropertys(Long modelId, Long dimensionId) {
        if (modelId !=null && modelId!=0&& dimensionId!=null && dimensionId!=0) {
            List<Long> propertyIds = new LinkedList<Long>();
            try(
                    DataSet ds = DB.queryDataSet("dimensionproperty", DBRoute.of("epm"),
                            "select fid from t_eb_customproperty where fmodelid = ? and fdimensionid = ?"
                            , new Object[]{modelId, dimensionId});
            ){
                if (ds != null) {
                    Row row = null;
                    while (ds.hasNext()) {
                        row = ds.next();
                        // The DataSet is closed by try-with-resources after the loop, so every id
                        // is copied out before that happens.
                        propertyIds.add(row.getLong("fid"));
                    }
                }

            }

            return propertyIds;
        }
        // A null or zero model or dimension id yields null rather than an empty list, so callers
        // must check for null.
        return null;
    }


    /**
     * Both ids go into the filters as given, and rows come back sorted by dseq ascending.
     */
    public DynamicObjectCollection queryDimensionPropertys(Long modelId, Long dimensionId, String selectFields) {
        QFilter qFilter = new QFilter("model","=",modelId);
        QFilter dimensionFilter = new QFilter("dimension","=",dimensionId);
        return QueryServiceHelper.query("eb_customproperty",selectFields,new QFilter[]{qFilter,dimensionFilter},"dseq asc");
    }

    /**
     * Returns the values of one property, sorted by dseq ascending.
     */
    public DynamicObjectCollection queryDimensionPropertyValuie(Long propertyId, String selectFields) {
        QFilter qFilter = new QFilter("property","=",propertyId);
        return QueryServiceHelper.query("eb_custompropertyvalue",selectFields,new QFilter[]{qFilter},"dseq asc");
    }

    /**
     * Matches all given property ids with an "in" filter and sorts by number. transDataSet must
     * finish turning the DataSet into maps before try-with-resources closes it.
     */
    public List<Map<String, Object>> queryDimensionPropertyValue(List<Long>propertyIds, String selectFields) {
        QFilter qFilter = new QFilter("property","in",propertyIds);
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue","eb_custompropertyvalue",selectFields,
                new QFilter[]{qFilter}, "number")
        ){

            return CommonServiceHelper.transDataSet(ds);
        }


    }

    public List<Map<String, Object>> queryDimensionPropertyValue(Long propertyId, String selectFields, QFBuilder builder) {
        QFilter qFilter = new QFilter("property","=",propertyId);
        // Extra conditions are combined with the property condition only when a builder is given
        // and holds at least one filter; otherwise only the property id restricts the query.
        if(builder != null && !builder.getFilters().isEmpty()){
            qFilter.and(builder.toFilter());
        }
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue","eb_custompropertyvalue",selectFields,
                qFilter.toArray(), "number");
        ){
            return CommonServiceHelper.transDataSet(ds);
        }


    }

    /**
     * Returns one query for the properties plus one more for each property's values, so a
     * dimension with 3 properties costs 4 queries. The LinkedHashMap keeps the dseq-ascending
     * order of the properties, and a repeated number keeps the last row.
     */
    public Map<String, CustomProperty> queryDimCustomProperties(long modelId, long dimensionId){
        Map<String, CustomProperty> propertyMap = new LinkedHashMap<String, CustomProperty>(16);
        // 获取维度属性
        DynamicObjectCollection properties = queryDimensionPropertys(modelId,dimensionId,"id,number,name,dseq,type");
        for(DynamicObject property : properties){
            CustomProperty customProperty = new CustomProperty(property.getLong("id"),property.getString("number"),property.getString("name"),property.getInt("dseq"),property.getString("type"));
            // 获取属性值
            DynamicObjectCollection values = queryDimensionPropertyValuie(property.getLong("id"),"id,number,name,dseq");
            // Values are written straight into the map returned by getValues, sorted by dseq and
            // keyed by value number.
            Map<String, CustomPropertyValue> customPropertyValues = customProperty.getValues();
            for(DynamicObject value : values){
                customPropertyValues.put(value.getString("number"), new CustomPropertyValue( value.getLong("id"), value.getString("number"), value.getString("name"), value.getInt("dseq")));
            }
            propertyMap.put(customProperty.getNumber(),customProperty);
        }
        return propertyMap;
    }

    /**
     * Gets only the top row ordered by dseq descending, so it returns the highest sequence, or 0
     * when there are none; with dseq values 1, 2 and 5 the result is 5.
     */
    public int getMaxSeq(Long modelId, Long dimensionId){
        int seq = 0;
        QFilter qFilter = new QFilter("model","=",modelId);
        QFilter dimensionFilter = new QFilter("dimension","=",dimensionId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_customproperty",
                "dseq",new QFilter[]{qFilter,dimensionFilter},"dseq desc",1);
        if(dynamicObjects != null && dynamicObjects.size() > 0){
            seq = dynamicObjects.get(0).getInt("dseq");
        }
        return seq;
    }

    /**
     * Same top-one lookup as getMaxSeq, over the values of one property; it returns 0 when the
     * property has none.
     */
    public int getPropValueMaxSeq(Long propertyId){
        int seq = 0;
        QFilter qFilter = new QFilter("property","=",propertyId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_custompropertyvalue",
                "dseq",new QFilter[]{qFilter},"dseq desc",1);
        if(dynamicObjects != null && dynamicObjects.size() > 0){
            seq = dynamicObjects.get(0).getInt("dseq");
        }
        return seq;
    }


    /**
     * memberids must not be null because size() is called on it. Members are loaded once as
     * entities of type memberKey and then read back in the order of memberids. A repeated id keeps
     * a single key in the result.
     */
    public Map<Long, List<PropertyObj>> queryMembersCustomProperties(List<Long> memberids, String memberKey) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        // With no ids nothing is loaded and the result is an empty map.
        if (memberids.size() > 0) {
            QFBuilder qfBuilder = new QFBuilder("id", "in", memberids);
            String selectFields;
            selectFields = "id ,dimension,propertyentry.propertyvalue";
            DynamicObject[] load = BusinessDataServiceHelper.
                    load(memberKey, selectFields, qfBuilder.toArray());
            for (DynamicObject object : load) {
                // Keyed by the string form of the id, which matches the String.valueOf lookup
                // below.
                map.put(object.getString("id"), object);
            }
        }
        Map<Long, List<PropertyObj>> properties = new HashMap<>(memberids.size());
        for (Long memberid : memberids) {
            // An id with no loaded member still gets an empty list in the result.
            DynamicObject object = map.get(String.valueOf(memberid));
            List<PropertyObj> list = new ArrayList<>(16);
            if (object != null) {
                // When the member type has no "propertyentry" field, the loop continues before
                // put, so that id gets no key at all, not an empty list.
                if (!object.getDynamicObjectType().getProperties().containsKey("propertyentry")) {
                    continue;
                }
                DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");

                for (DynamicObject dynamicObject : propertyentry) {
                    DynamicObject propertyValue = dynamicObject.getDynamicObject("propertyvalue");
                    // Entries with no value selected are skipped, so a member may end up with an
                    // empty list.
                    if(propertyValue == null){
                        continue;
                    }
                    // The property is reached through the value's own reference, so each
                    // PropertyObj holds exactly one value entry.
                    DynamicObject property = propertyValue.getDynamicObject("property");
                    PropertyObj propertyObj = new PropertyObj(property.getLong("id"),property.getString("name"), property.getString("number"));
                    List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);
                    propertyValueEntries.add(new PropertyMemObj(propertyValue.getLong("id"), propertyValue.getString("name"), propertyValue.getString("number"), 10));
                    propertyObj.setPropertyValueEntries(propertyValueEntries);
                    list.add(propertyObj);
                }
            }
            properties.put(memberid,list);
        }
        return properties;
    }

    /**
     * 按成员编码查询成员的自定义属性
     *
     * @param memberNumbers 成员编码字符串
     * @param modelId       体系id
     * @param dimensionNum  维度编码
     * @return  Map<成员存编码, List<PropertyObj>>
     */
    public Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memberNumbers, long modelId,String dimensionNum) {
        // Members are keyed by number here, and only members of the given model and dimension
        // number are loaded.
        Map<String, DynamicObject> map = new HashMap<>(16);
        // Stays 0 when no member matches, and that skips the property-definition lookup below.
        long dimensionId = 0L;
        if (memberNumbers.size() > 0) {
            QFBuilder qfBuilder = new QFBuilder("number", "in", memberNumbers);
            qfBuilder.add("model","=",modelId);
            qfBuilder.add("dimension.number","=",dimensionNum);
            String selectFields = "number, dimension.id, propertyentry.propertyvalue";
            // The member entity name comes from the dimension number through SysDimensionEnum.
            String memberKey = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum);
            DynamicObject[] load = BusinessDataServiceHelper.
                    load(memberKey, selectFields, qfBuilder.toArray());
            for (DynamicObject object : load) {
                map.put(object.getString("number"), object);
            }
            if(load.length>0){
                // Every loaded member passed the same dimension-number filter, so the first one's
                // dimension id serves for all.
                dimensionId = load[0].getLong("dimension.id");
            }
        }
        // 获取维度的属性定义
        Map<String, CustomProperty> customPropertyMap = Collections.emptyMap();
        if (dimensionId >0) {
            // The definitions are needed only to look up each property's type by property number.
            customPropertyMap = DimensionPropertyServiceHelper.getInstance().
                    queryDimCustomProperties(modelId, dimensionId);
        }
        // 补全属性定义信息。
        Map<String, List<PropertyObj>> properties = new HashMap<>(memberNumbers.size());
        for (String number : memberNumbers) {
            DynamicObject object = map.get(String.valueOf(number));
            List<PropertyObj> list = new ArrayList<>(16);
            if (object != null) {
                if (!object.getDynamicObjectType().getProperties().containsKey("propertyentry")) {
                    // As in the id-based overload, a member type without "propertyentry" leaves
                    // its number out of the result entirely.
                    continue;
                }
                DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");

                for (DynamicObject dynamicObject : propertyentry) {
                    DynamicObject propertyValue = dynamicObject.getDynamicObject("propertyvalue");
                    if(propertyValue == null){
                        continue;
                    }
                    DynamicObject property = propertyValue.getDynamicObject("property");
                    PropertyObj propertyObj = new PropertyObj(property.getLong("id"),property.getString("name"), property.getString("number"));
                    List<PropertyMemObj> propertyValueEntries = new ArrayList<>(4);
                    propertyValueEntries.add(
                            new PropertyMemObj(
                                    propertyValue.getLong("id"),
                                    propertyValue.getString("name"),
                                    propertyValue.getString("number"),
                                    10)
                                    );
                    propertyObj.setPropertyValueEntries(propertyValueEntries);
                    // When no definition with that number exists, for example because no member
                    // loaded and the map stayed empty, the PropertyObj keeps whatever type it was
                    // built with.
                    CustomProperty customProperty = customPropertyMap.get(property.getString("number"));
                    if(customProperty!=null){
                        propertyObj.setType(customProperty.getType());
                    }
                    list.add(propertyObj);
                }
            }
            properties.put(number,list);
        }
        return properties;
    }
    /**
     * 获取维度属性，按维度id分组
     */
    public Map<Long, List<PropertyObj>> queryDimensionPropertys(Long modelId, List<Long> dimensionIds) {
        // Returns an empty map, never null, for a null or zero model or a null or empty id list.
        Map<Long, List<PropertyObj>> result = new HashMap<>(16);
        if(modelId ==null || modelId == 0 || dimensionIds == null || dimensionIds.size() ==0){
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model","=",modelId));
        filters.add(new QFilter("dimension","in",dimensionIds));
        DynamicObjectCollection propertyDys = getPropertyDysByFilter(filters);

        // Groups by the "dimId" alias set in getPropertyDysByFilter.
        Map<Long,List<DynamicObject>> propertysMap = propertyDys.stream().collect(Collectors.groupingBy(dy -> dy.getLong("dimId"))) ;
        // Each requested dimension gets a key, with an empty list when it has no properties; a
        // repeated id is written twice under the same key.
        for(Long dimId : dimensionIds){
            List<PropertyObj> curList = new ArrayList<>(16);
            if(propertysMap.containsKey(dimId)){
                // The negated compare sorts by dseq descending, so dseq values 1, 3, 2 become 3,
                // 2, 1. This is the reverse of the ascending order used by queryDimensionPropertys
                // with selectFields. Type is not set here.
                List<DynamicObject> curPropertyDys = propertysMap.get(dimId).stream().sorted((x, y) ->-Long.compare(x.getInt("dseq"),y.getInt("dseq"))).collect(Collectors.toList());;
                for(DynamicObject propertyDy : curPropertyDys){
                    PropertyObj propertyObj = new PropertyObj(propertyDy.getLong("id"), propertyDy.getString("name"), propertyDy.getString("number"));
                    propertyObj.setDseq(propertyDy.getInt("dseq"));
                    curList.add(propertyObj);
                }
            }
            result.put(dimId,curList);
        }
        return result;
    }
    /**
     * 获取维度属性，按维度编码分组
     */
    public  Map<String, List<PropertyObj>> queryDimensionPropertysByNum(Long modelId, List<String> dimensionNums) {
        // Same as the id-based version, with dimensions matched by number and grouped by the
        // "dimNum" alias.
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        if(modelId ==null || modelId == 0 || dimensionNums == null || dimensionNums.size() ==0){
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model","=",modelId));
        filters.add(new QFilter("dimension.number","in",dimensionNums));
        DynamicObjectCollection propertyDys = getPropertyDysByFilter(filters);

        Map<String,List<DynamicObject>> propertysMap = propertyDys.stream().collect(Collectors.groupingBy(dy -> dy.getString("dimNum"))) ;
        for(String dimNum : dimensionNums){
            List<PropertyObj> curList = new ArrayList<>(16);
            if(propertysMap.containsKey(dimNum)){
                // Also sorted by dseq descending; unlike the id-based version, each PropertyObj
                // also gets its type.
                List<DynamicObject> curPropertyDys = propertysMap.get(dimNum).stream().sorted((x, y) ->-Long.compare(x.getInt("dseq"),y.getInt("dseq"))).collect(Collectors.toList());;
                for(DynamicObject propertyDy : curPropertyDys){
                    PropertyObj propertyObj = new PropertyObj(propertyDy.getLong("id"), propertyDy.getString("name"),
                            propertyDy.getString("number"));
                    propertyObj.setDseq(propertyDy.getInt("dseq"));
                    propertyObj.setType(propertyDy.getString("type"));
                    curList.add(propertyObj);
                }
            }
            result.put(dimNum,curList);
        }
        return result;
    }

    /**
     * The aliases "dimId" and "dimNum" are what both grouping methods read, so renaming them
     * breaks those methods. No sort order is requested; callers sort on their own.
     */
    DynamicObjectCollection getPropertyDysByFilter(List<QFilter> filters) {
        return QueryServiceHelper.query("eb_customproperty",
                "id,dimension dimId,dimension.number dimNum,dseq,name,number,type",
                filters.toArray(new QFilter[filters.size()]));
    }
    public boolean checkPropertyExistValue(Long propertyId) {
        QFilter qFilter = new QFilter("property","=",propertyId);
        // True when at least one value row references the property.
        return QueryServiceHelper.exists("eb_custompropertyvalue",new QFilter[]{qFilter});
    }
    public void deleteProperty(Object[] propertyIds) {
        // Deletes the given ids through the "eb_customproperty" entity metadata rather than with
        // raw SQL.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_customproperty"),propertyIds);
    }

}
