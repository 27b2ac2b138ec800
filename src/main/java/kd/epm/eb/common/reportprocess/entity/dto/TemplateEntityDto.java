/*
 * Immutable, serializable pair of a template id and an entity id. Equality and hash cover both
 * ids, so equal pairs collapse in sets and map keys.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * 报表模板与组织的组合
 */
public class TemplateEntityDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long templateId;
    private final Long entityId;

    public TemplateEntityDto(Long templateId, Long entityId) {
        this.templateId = templateId;
        this.entityId = entityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    @Override
    public boolean equals(Object o) {
        // Both ids must match, and a null id equals only a null id through Objects.equals.
        return o instanceof TemplateEntityDto && Objects.equals(templateId, ((TemplateEntityDto) o).templateId)
                && Objects.equals(entityId, ((TemplateEntityDto) o).entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, entityId);
    }
}
