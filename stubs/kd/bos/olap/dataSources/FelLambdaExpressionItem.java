// Stand-in for the host OLAP server's compute expression.
// A target coordinate ("Dim@member,...") assigned from an expression, value('Dim@member,...')
// reading the source coordinate.
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem {

    private String expressLeft;
    private String expression;

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expressLeft + " = " + expression;
    }
}
