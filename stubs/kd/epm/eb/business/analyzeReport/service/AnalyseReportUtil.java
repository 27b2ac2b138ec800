// Stand-in for the analysis-report engine's hook on template change: refreshes the report sections built on the template.
package kd.epm.eb.business.analyzeReport.service;

import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

public class AnalyseReportUtil {

    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    /** Each eb_rptsection on the template takes the template's area ranges and a new modify date. */
    public void upRptSection4TempChange(ITemplateModel templateModel) {
        DynamicObject[] sections = BusinessDataServiceHelper.load("eb_rptsection", "id,template,arearanges",
                new QFilter("template", "=", templateModel.getTemplateId()).toArray());
        if (sections.length == 0) {
            return;
        }
        String areaRanges = templateModel.getAreaRanges().stream().map(IMultiAreaSetting::getAreaRange).collect(Collectors.joining(","));
        for (DynamicObject section : sections) {
            section.set("arearanges", areaRanges);
            section.set("modifydate", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(sections);
    }
}
