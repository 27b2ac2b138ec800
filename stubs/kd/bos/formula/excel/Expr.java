// Stand-in for the host platform's Excel-formula expression: a node of a parsed formula.
package kd.bos.formula.excel;

public abstract class Expr {
}
