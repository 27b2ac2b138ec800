package kd.epm.eb.common.templateperm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The templates a user may use: all of them, or template id to entity ids, where {0} stands for
 * every entity.
 */
public class TemplateUserQueryResult {

    private boolean hasAllPerm;
    private final Map<Long, Set<Long>> templateEntityMap = new HashMap<>(16);

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        return templateEntityMap;
    }
}
