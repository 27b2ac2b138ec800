/*
 * Mutable bean for one check-formula mapping of an RPA integration. It holds the model, formula
 * scheme, template and examine ids, together with the jqExamine, jqExamineFormula and
 * jqExamineType strings. It holds no logic.
 */
package kd.epm.eb.business.rpa.entity;

/**
 * RPA 集成校验公式映射
 */
public class RpaFormula {

    /**
     * Primitive long, as in RpaFloat, so 0 means unset. The reference fields below are boxed and
     * may be null.
     */
    private long id;
    private Long model;
    private Long rpaInteId;
    private Long formulaScheme;
    private Long template;
    /**
     * examine is an id (Long), while jqExamine is kept as text; nothing here relates the two.
     */
    private Long examine;
    private String jqExamine;
    private String jqExamineFormula;
    private String jqExamineType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getFormulaScheme() {
        return formulaScheme;
    }

    public void setFormulaScheme(Long formulaScheme) {
        this.formulaScheme = formulaScheme;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public Long getExamine() {
        return examine;
    }

    public void setExamine(Long examine) {
        this.examine = examine;
    }

    public String getJqExamine() {
        return jqExamine;
    }

    public void setJqExamine(String jqExamine) {
        this.jqExamine = jqExamine;
    }

    public String getJqExamineFormula() {
        return jqExamineFormula;
    }

    public void setJqExamineFormula(String jqExamineFormula) {
        this.jqExamineFormula = jqExamineFormula;
    }

    public String getJqExamineType() {
        return jqExamineType;
    }

    public void setJqExamineType(String jqExamineType) {
        this.jqExamineType = jqExamineType;
    }
}
