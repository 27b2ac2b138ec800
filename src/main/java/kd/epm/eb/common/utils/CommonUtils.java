package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class CommonUtils {

    /**
     * 实体元数据中字段的默认值；元数据未设默认值时取 defaultValue
     */
    public static Object getMetaDataFieldDefaultValue(String entityNumber, String fieldKey, Supplier<Object> defaultValue) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldKey);
        Object value = property == null ? null : property.getDefaultValue();
        return value == null ? defaultValue.get() : value;
    }
}
