// Stand-in for the host platform's entity type: the entity's name, its table and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final String table;
    /** The parent type of an entry type, else null. */
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, DynamicObjectType parent) {
        this.name = name;
        this.table = table;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public boolean isEntry() {
        return parent != null;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The property of that name, matched without regard to case as the host does. */
    public synchronized DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null) {
            for (DynamicProperty candidate : properties.values()) {
                if (candidate.getName().equalsIgnoreCase(name)) {
                    return candidate;
                }
            }
        }
        return property;
    }

    public synchronized DynamicProperty addProperty(DynamicProperty property) {
        properties.putIfAbsent(property.getName(), property);
        return properties.get(property.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
