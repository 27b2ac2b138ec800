package kd.epm.eb.common.approveBill.Entity;

import java.util.HashSet;
import java.util.Set;

/**
 * An approval bill and the templates of the report processes it carries.
 */
public class ApproveBillInfo {

    private final Long id;
    private final Set<Long> templates = new HashSet<>(16);

    public ApproveBillInfo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Set<Long> getTemplates() {
        return templates;
    }
}
