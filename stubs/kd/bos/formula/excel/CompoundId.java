// Stand-in for the host platform's Excel-formula identifier: a variable name such as A45.
package kd.bos.formula.excel;

public class CompoundId extends Expr {

    private final String name;

    public CompoundId(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
