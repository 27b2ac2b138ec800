// Stand-in for the host platform's entity metadata cache: entity types from the store.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entity) {
        return DataStore.get().type(entity);
    }
}
