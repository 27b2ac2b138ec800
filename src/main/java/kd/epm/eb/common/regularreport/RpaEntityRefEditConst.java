package kd.epm.eb.common.regularreport;

/**
 * 集成实体列表编辑界面常量
 */
public class RpaEntityRefEditConst {

    /**
     * 编辑界面加载的字段
     */
    public static final String FIELDS = "id, number, name, entity, view, reporttype, rpainte, model, modifier, modifytime";
}
