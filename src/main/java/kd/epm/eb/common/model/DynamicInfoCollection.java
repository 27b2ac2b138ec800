/*
 * Stores rows of values keyed by column name. The column list is fixed at construction, and each
 * InfoObject row holds an array with one slot per column. addInfo fills a row by position. The
 * lookups scan all rows in insertion order and resolve a column name to its slot with a linear
 * indexOf on each call.
 */
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 按列名存放的一组信息行，如自定义维度信息（控制字段、编码、名称……）
 */
public class DynamicInfoCollection {

    private final String name;
    private final List<String> props;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String name, String[] props) {
        this.name = name;
        // Arrays.asList gives a fixed-size list backed by the passed array, so later writes to
        // that array change the column names that every row sees.
        this.props = Arrays.asList(props);
    }

    public String getName() {
        return name;
    }

    public List<String> getProps() {
        return props;
    }

    public List<InfoObject> getValues() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * 按列的顺序加一行
     */
    public InfoObject addInfo(Object... vals) {
        InfoObject info = new InfoObject();
        // Values past the column count are dropped, and missing ones stay null. For example,
        // columns (a,b,c) with addInfo(1,2) give a=1, b=2, c=null.
        for (int i = 0; i < props.size() && i < vals.length; i++) {
            info.setValueByPropName(props.get(i), vals[i]);
        }
        values.add(info);
        return info;
    }

    /**
     * 各行在一列上的值
     */
    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> result = new ArrayList<>(values.size());
        for (InfoObject info : values) {
            result.add(info.getValueByPropName(prop));
        }
        return result;
    }

    /**
     * 另一列等于给定值的第一行在 prop 列上的值；没有这样的行时为 null
     */
    public Object getValOfOnePropByAnotherProp(String prop, String anotherProp, Object anotherVal) {
        for (InfoObject info : values) {
            // Objects.equals accepts a null anotherVal, which then matches the first row whose
            // anotherProp is null; an unknown anotherProp reads as null on every row.
            if (Objects.equals(info.getValueByPropName(anotherProp), anotherVal)) {
                return info.getValueByPropName(prop);
            }
        }
        return null;
    }

    /**
     * An inner (non-static) class, so each row reads the column list of the collection that
     * created it.
     */
    public class InfoObject {

        private final Object[] vals = new Object[props.size()];

        @SuppressWarnings("unchecked")
        public <T> T getValueByPropName(String prop) {
            int index = props.indexOf(prop);
            // An unknown column yields null. The cast is unchecked, so a wrong T fails only where
            // the caller assigns the result.
            return index < 0 ? null : (T) vals[index];
        }

        public void setValueByPropName(String prop, Object val) {
            int index = props.indexOf(prop);
            // A write to an unknown column is silently ignored.
            if (index >= 0) {
                vals[index] = val;
            }
        }
    }
}
