package kd.epm.eb.common.orm.templatestyle;

/**
 * The template style entity and its fields.
 */
public interface EbTemplatestyleOrmConstant {

    String EB_TEMPLATESTYLE = "eb_templatestyle";

    String STYLE_MODEL = "model";

    String STYLE_NUMBER = "number";

    String STYLE_NAME = "name";

    String STYLE_CONTENT = "content";

    String STYLE_ISDEFAULT = "isdefault";
}
