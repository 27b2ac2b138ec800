// Stand-in for the host OLAP server's written value.
// The value the client started from and the value to store.
package kd.bos.olap.dataSources;

public class ValuePair {

    private Object initValue;
    private Object currentValue;

    public ValuePair(Object initValue, Object currentValue) {
        this.initValue = initValue;
        this.currentValue = currentValue;
    }

    public void setInitValue(Object initValue) {
        this.initValue = initValue;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }
}
