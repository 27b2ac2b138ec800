/*
 * Adds no behaviour of its own; the constructor forwards property, cp and value unchanged to the
 * parent constructor.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * 过滤条件的拼装，与 kd.epm.eb.common.utils.QFBuilder 相同
 */
public class QFBuilder extends kd.epm.eb.common.utils.QFBuilder {

    public QFBuilder(String property, String cp, Object value) {
        super(property, cp, value);
    }
}
