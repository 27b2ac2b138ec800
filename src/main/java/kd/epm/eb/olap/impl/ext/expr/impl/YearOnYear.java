/*
 * Derives the same period one year earlier from the period number.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 同比：与上一年的同一期间相比，如 FY2023.M01 对比 FY2022.M01
 */
public class YearOnYear extends AbstractLeadExpr {

    private static final Pattern YEAR = Pattern.compile("^FY(\\d{4})(.*)$");

    @Override
    protected String getLeadPeriod(String period) {
        Matcher matcher = YEAR.matcher(period);
        if (!matcher.matches()) {
            return null;
        }
        // For example, 'FY2023.M01' gives 'FY2022.M01', which is kept only if that member exists;
        // a number not starting with upper-case FY and four digits gets null.
        String lead = "FY" + (Integer.parseInt(matcher.group(1)) - 1) + matcher.group(2);
        return existPeriod(lead) ? lead : null;
    }
}
