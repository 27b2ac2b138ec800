// Stand-in for the host platform's property collection of an entity type: a list, also searched by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {

    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    public boolean containsKey(String name) {
        return stream().anyMatch(property -> property.getName().equals(name));
    }
}
