// Stand-in for the host platform's metadata service: entity types from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return DataStore.get().type(entity);
    }
}
