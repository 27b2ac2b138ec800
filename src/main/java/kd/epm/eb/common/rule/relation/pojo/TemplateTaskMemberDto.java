package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 模板任务关联的维度成员：成员编码与范围
 */
public class TemplateTaskMemberDto implements Serializable {

    private String number;
    private int range;

    public TemplateTaskMemberDto(String number, int range) {
        this.number = number;
        this.range = range;
    }

    public String getNumber() {
        return number;
    }

    public int getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TemplateTaskMemberDto && range == ((TemplateTaskMemberDto) o).range
                && Objects.equals(number, ((TemplateTaskMemberDto) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, range);
    }
}
