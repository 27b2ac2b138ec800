package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class CommonUtils {

    /** The default value that the form's metadata gives the field, or orElse's value when it gives none. */
    public static Object getMetaDataFieldDefaultValue(String formId, String fieldKey, Supplier<Object> orElse) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(formId).getProperty(fieldKey);
        Object value = property == null ? null : property.getDefaultValue();
        return value == null ? orElse.get() : value;
    }
}
