/*
 * Turns a budget-control setting and a business date into lists of period entries, and turns a
 * control parameter's year and period members back into a date. Each entry is a three-element list
 * of a year string, a period string and the text "true". The private getPeriod dispatcher picks a
 * builder by setting type. getCurrPeriod returns a whole span and getAddup returns a cumulative
 * span. Other builders read year and period members from the model cache or build month-to-date
 * lists. Entries produced through getPeriodList come from a per-thread cache and are shared
 * objects, while getCurrPeriod and getAddup build fresh lists on each call.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 周期相关的工具类
 */
public class BgPeriodUtils extends kd.epm.eb.common.utils.period.BgPeriodUtils{

    //一年有12个月
    public final static int MONTH_OF_YEAR = 12;

    //半年有6个月
    public final static int MONTH_OF_HALFYEAR = 6;

    //一个季度有3个月
    public final static int MONTH_OF_QUARTER = 3;

    //一年有4个季度
    public final static int QUARTER_OF_YEAR = 4;

    //半年有2个季度
    public final static int QUARTER_OF_HALFYEAR = 2;

    //一年有2个半年
    public final static int HALFYEAR_OF_YEAR = 2;

    /**
     * Per-thread cache from a period number to its parsed entry. The cached list is returned by
     * reference, so every later request for the same number on the same thread gets the very same
     * list object, and callers must not modify it.
     */
    private static ThreadLocal<Map<String, List<String>>> periodObjCache = new ThreadLocal<>();
    /**
     * The string "true" placed as the third element of entries built through getPeriodList.
     */
    static String trueStr = Boolean.TRUE.toString();

    /**
     * Parses a period number into [year, period, "true"] and caches the result per thread. For
     * isEb the number is split at its first underscore, so "A_B_C" gives ["A", "B_C", "true"].
     * Otherwise the text before the first dot is the year and the whole number is kept as the
     * period, so "Y1.P3" gives ["Y1", "Y1.P3", "true"]. The separator must be present: without it
     * indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static List<String> getPeriodList(boolean isEb, String periodNumber) {
        Map<String, List<String>> periodMap = periodObjCache.get();
        // The map is created lazily on the first call on each thread, so every thread keeps its
        // own cache.
        if (periodMap == null) {
            periodMap = new HashMap<>();
            periodObjCache.set(periodMap);
        }
        // A cache hit skips parsing and hands back the exact list stored earlier.
        if (periodMap.containsKey(periodNumber)) {
            return periodMap.get(periodNumber);
        }
        List<String> period = Lists.newArrayList();

        if (isEb) {
            period.add(periodNumber.substring(0, periodNumber.indexOf("_")));
            period.add(periodNumber.substring(periodNumber.indexOf("_") + 1));
            period.add(trueStr);
        } else {
            String yearStr = periodNumber.substring(0, periodNumber.indexOf("."));
            period.add(yearStr);
            period.add(periodNumber);
            period.add(trueStr);
        }
        periodMap.put(periodNumber, period);
        // Returns the instance just stored, so the caller and the cache share the same object from
        // the first call on.
        return periodMap.get(periodNumber);
    }

    /**
     * Budget-side variant: hasActual is false, so cumulative and model-based types stop at the
     * period containing the business date.
     */
    public static List<List<String>> getBgPeriod(boolean isEb, IBudgetBalance param) {
        return getPeriod(isEb, param, false);
    }

    /**
     * Same as getBgPeriod but with hasActual true, which widens cumulative types to the end of
     * their cycle and keeps every model period.
     */
    public static List<List<String>> getAcPeriod(boolean isEb, IBudgetBalance param) {
        return getPeriod(isEb, param, true);
    }

    /**
     * Returns an empty list when param or its setting is null. param.getBizModel() is called
     * without a null check, so a parameter with a setting must also carry a model.
     */
    private static List<List<String>> getPeriod(boolean isEb, IBudgetBalance param, boolean hasActual) {
        List<List<String>> periods = new LinkedList<>();
        if (param != null && param.getSetting() != null) {
            // For user-defined period models the date is derived from the full period number
            // through BgPeriodHelper.periodNumberToDate instead of using the business time, so the
            // calendar arithmetic below starts from the period actually chosen.
            return getPeriod(isEb, param.getSetting(), param.getBizModel().getPeriodUtils().isPeriodUserDefine() ? BgPeriodHelper.periodNumberToDate(param.getFullPeriodNumber(true), isEb) : param.getBizTime(), hasActual, param.getBizModel().getId());
        }
        return periods;
    }

    /**
     * Unwraps the setting into its period-type and setting-type indexes. Returns an empty list if
     * either the setting or the date is null.
     */
    public static List<List<String>> getPeriod(boolean isEb, BgControlSetting setting, Date bizTime, boolean hasActual, Long modelId) {
        List<List<String>> periods = new ArrayList<>();
        if (setting != null && bizTime != null) {
            return getPeriod(isEb, setting.getPeriodType().getIndex(), setting.getSettingType().getIndex(), bizTime, hasActual, modelId);
        }
        return periods;
    }

    /**
     * 按设置类型计算期间
     * @param periodType 设置的期间类型(年/半年/季度/月)
     * @param type 设置类型（当期/累计等）
     * @return 输出的是期间数组
     */
    private static List<List<String>> getPeriod(boolean isEb, int periodType, int type, Date bizTime, boolean hasActual, Long modelId) {
        // The period type is the unit of the output entries, and the setting type selects both the
        // builder and the span. Model-based types ignore periodType. MONTH_BY_YEAR_CURR_GROSS only
        // produces entries when periodType is month. hasActual is passed only to the cumulative
        // and model-based builders. A type matched by no branch leaves the list empty.
        List<List<String>> periods = new LinkedList<>();
        if (bizTime == null) {
            return periods;
        }
        //月度型
        if (type == BgControlSettingTypeEnum.MONTH.getIndex()) {
            periods = getCurrPeriod(isEb, bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex());
            //季度型
        } else if (type == BgControlSettingTypeEnum.QUARTER.getIndex()) {
            periods = getCurrPeriod(isEb, bizTime, periodType, BgControlPeriodTypeEnum.QUARTER.getIndex());
            //半年型
        } else if (type == BgControlSettingTypeEnum.HALFYEAR.getIndex()) {
            periods = getCurrPeriod(isEb, bizTime, periodType, BgControlPeriodTypeEnum.HALFYEAR.getIndex());
            //年度型
        } else if (type == BgControlSettingTypeEnum.YEAR.getIndex()) {
            periods = getCurrPeriod(isEb, bizTime, periodType, BgControlPeriodTypeEnum.YEAR.getIndex());
            //月累计
        } else if (type == BgControlSettingTypeEnum.MONTH_ADDUP.getIndex()) {
            // Month-to-date across the year: the calculation step is month and the cycle is the
            // year. With bizTime in August and a month unit this yields months 1–8, or 1–12 with
            // hasActual.
            periods = getAddup(isEb, bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), BgControlPeriodTypeEnum.YEAR.getIndex(), hasActual);
            //季累计
        } else if (type == BgControlSettingTypeEnum.QUARTER_ADDUP.getIndex()) {
            periods = getAddup(isEb, bizTime, periodType, BgControlPeriodTypeEnum.QUARTER.getIndex(), BgControlPeriodTypeEnum.YEAR.getIndex(), hasActual);
            //半年累计
        } else if (type == BgControlSettingTypeEnum.HALFYEAR_ADDUP.getIndex()) {
            periods = getAddup(isEb, bizTime, periodType, BgControlPeriodTypeEnum.HALFYEAR.getIndex(), BgControlPeriodTypeEnum.YEAR.getIndex(), hasActual);
            //月半年累计
        } else if (type == BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getIndex()) {
            periods = getAddup(isEb, bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), BgControlPeriodTypeEnum.HALFYEAR.getIndex(), hasActual);
            //季半年累计
        } else if (type == BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP.getIndex()) {
            periods = getAddup(isEb, bizTime, periodType, BgControlPeriodTypeEnum.QUARTER.getIndex(), BgControlPeriodTypeEnum.HALFYEAR.getIndex(), hasActual);
            //月季累计
        } else if (type == BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getIndex()) {
            periods = getAddup(isEb, bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), BgControlPeriodTypeEnum.QUARTER.getIndex(), hasActual);
            //财年累计
        } else if (type == BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getIndex()) {
            // Uses the model's own Year and Period members rather than calendar arithmetic.
            periods = getAllAddYearPeriodInModel(isEb, bizTime, modelId, hasActual);
            //模型季度累计：不返回期间
        } else if (type == BgControlSettingTypeEnum.QUARTER_MODEL_ADDUP.getIndex()) {

        } else if (type == BgControlSettingTypeEnum.MONTH_MODEL_ADDUP.getIndex()) {
            periods = getAllAddMonthPeriodInModel(isEb, bizTime, modelId, hasActual);
        } else if (type == BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getIndex()) {
            // The literal 0 is the cycle value that getGrossByYear accepts for its month-to-date
            // case.
            periods = getGrossByYear(isEb, bizTime, periodType, BgControlPeriodTypeEnum.MONTH.getIndex(), 0);
        } else if (type == BgControlSettingTypeEnum.WHOLE_PERIOD.getIndex()) {
            // Every detail period in the model, independent of the date.
            periods = getAllPeriodInModel(isEb, modelId);
        }
        return periods;
    }

    /**
     * 通过 模型获取  期间，和实际期间保持一致
     */
    private static List<List<String>> getAllPeriodInModel(boolean isEb, Long modelId) {
        // Lists every detail period the model holds. For isEb it takes the cross product of year
        // members at level 3 and period members at level 5, year-major, so 2 years × 12 periods
        // gives 24 entries ordered first year's periods then second year's. Otherwise it takes
        // BudgetPeriod members at level 5, skipping null numbers and any number containing "inv".
        // The entries come from getPeriodList and are shared cached lists.
        List<List<String>> periods = new LinkedList<>();
        List<String> period = null;

        // Gets or builds the model cache for modelId; every member list below is read from it.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (isEb) {
            List<Member> yearMembers = modelCache.getLevelMembers(SysDimensionEnum.Year.getNumber(), 3, null, true);
            List<Member> periodMembers = modelCache.getLevelMembers(SysDimensionEnum.Period.getNumber(), 5, null, true);

            for (Member yearMember : yearMembers) {
                for (Member periodMember : periodMembers) {
                    // Rebuilds the "year_period" number so getPeriodList can split it back at the
                    // first underscore.
                    period = getPeriodList(isEb, yearMember.getNumber() + "_" + periodMember.getNumber());
                    periods.add(period);
                }
            }
        } else {
            List<Member> detailMembers = modelCache.getLevelMembers(SysDimensionEnum.BudgetPeriod.getNumber(), 5, null, true);
            for (Member member : detailMembers) {
                String periodMember = member.getNumber();
                // Numbers containing "inv" are left out of the result, as are members without a
                // number.
                if (periodMember == null || periodMember.contains("inv")) {
                    continue;
                }

                period = getPeriodList(isEb, periodMember);
                periods.add(period);
            }
        }

        return periods;
    }

    /**
     * 按模型中的期间计算到当前月的累计期间
     */
    private static List<List<String>> getAllAddMonthPeriodInModel(boolean isEb, Date bizTime, Long modelId, boolean hasActual) {
        // Like getAllPeriodInModel, but without hasActual it drops every period that
        // BgPeriodHelper.compareTo ranks after the period of bizTime's month. Earlier years are
        // not cut off: all of them stay, along with the current year up to the current month. With
        // hasActual the cut is skipped and every model period is returned.
        List<List<String>> periods = new LinkedList<>();
        if (bizTime == null) {
            return periods;
        }
        // CalendarHelper supplies the calendar year and month of bizTime used as the cut-off.
        CalendarHelper helper = new CalendarHelper(bizTime);
        //当前的月
        int cMonth = helper.getCurrentlyMonth();
        //当前的年
        int cYear = helper.getCurrentlyYear();

        List<String> period = null;

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        if (isEb) {
            List<Member> yearMembers = modelCache.getLevelMembers(SysDimensionEnum.Year.getNumber(), 3, null, true);
            List<Member> periodMembers = modelCache.getLevelMembers(SysDimensionEnum.Period.getNumber(), 5, null, true);

            // 获取当前月的 会计期间 开始到当前的 会计期间
            String periodNumber = getFYPeriodYearMonth(cYear, cMonth);

            for (Member yearMember : yearMembers) {
                for (Member periodMember : periodMembers) {
                    String cperiodNumber = yearMember.getNumber() + "_" + periodMember.getNumber();
                    // compareTo > 0 means the candidate comes after the cut-off, so only those are
                    // skipped. Periods equal to the cut-off stay in.
                    if (!hasActual && BgPeriodHelper.compareTo(cperiodNumber, periodNumber) > 0) {
                        continue;
                    }

                    period = getPeriodList(isEb, cperiodNumber);
                    periods.add(period);
                }
            }

        } else {
            // 获取所有的期间成员
            List<Member> detailMembers = modelCache.getLevelMembers(SysDimensionEnum.BudgetPeriod.getNumber(), 5, null, true);

            // 当前期间的尾值
            String currentPeriodMember = getBgPeriodMonth(cYear, cMonth);
            for (Member member : detailMembers) {
                String periodMember = member.getNumber();
                if (periodMember == null || periodMember.contains("inv")) {
                    continue;
                }
                // The same member number that was checked for null above is the one compared here.
                if (!hasActual && BgPeriodHelper.compareTo(member.getNumber(), currentPeriodMember) > 0) {
                    continue;
                }
                period = getPeriodList(isEb, periodMember);
                periods.add(period);
            }
        }

        return periods;
    }

    /**
     * 按模型中的期间计算到当前年末的累计期间
     */
    private static List<List<String>> getAllAddYearPeriodInModel(boolean isEb, Date bizTime, Long modelId, boolean hasActual) {
        // Without hasActual both branches cut at month 12 of bizTime's year.
        List<List<String>> periods = new LinkedList<>();
        if (bizTime == null) {
            return periods;
        }
        CalendarHelper helper = new CalendarHelper(bizTime);
        //当前的月
        int cMonth = helper.getCurrentlyMonth();
        //当前的年
        int cYear = helper.getCurrentlyYear();

        List<String> period = null;

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        if (isEb) {
            List<Member> yearMembers = modelCache.getLevelMembers(SysDimensionEnum.Year.getNumber(), 3, null, true);
            List<Member> periodMembers = modelCache.getLevelMembers(SysDimensionEnum.Period.getNumber(), 5, null, true);

            // 获取到当前年末的 会计期间
            String periodNumber = getFYPeriodYearMonth(cYear, 12);

            for (Member yearMember : yearMembers) {
                for (Member periodMember : periodMembers) {
                    String cperiodNumber = yearMember.getNumber() + "_" + periodMember.getNumber();
                    if (!hasActual && BgPeriodHelper.compareTo(cperiodNumber, periodNumber) > 0) {
                        continue;
                    }
                    period = getPeriodList(isEb, cperiodNumber);
                    periods.add(period);
                }
            }

        } else {
            // 获取所有的期间成员
            List<Member> detailMembers = modelCache.getLevelMembers(SysDimensionEnum.BudgetPeriod.getNumber(), 5, null, true);

            // 当前期间的尾值
            String currentPeriodMember = getBgPeriodMonth(cYear, 12);
            for (Member member : detailMembers) {
                String periodMember = member.getNumber();
                if (periodMember == null || periodMember.contains("inv")) {
                    continue;
                }
                if (!hasActual && BgPeriodHelper.compareTo(member.getNumber(), currentPeriodMember) > 0) {
                    continue;
                }
                period = getPeriodList(isEb, periodMember);
                periods.add(period);
            }
        }

        return periods;
    }

    /**
     * @param periodType     当前的期间类型
     * @param calcPeriodCycle 当前的计算周期类型
     */
    private static List<List<String>> getCurrPeriod(boolean isEb, Date bizTime, int periodType, int calcPeriodCycle) {
        // periodType is the unit of the output and calcPeriodCycle the span around bizTime. The
        // whole span is always returned, since there is no hasActual here. Example with bizTime in
        // May: month units over a quarter give months 4–6, over a half year months 1–6, and over a
        // year months 1–12. Year units give one entry with the year string in both positions. Every
        // entry is a new list, not the shared cache.
        List<List<String>> periods = new LinkedList<>();
        if (bizTime == null) {
            return periods;
        }
        CalendarHelper helper = new CalendarHelper(bizTime);
        //当前的年
        final int year = helper.getCurrentlyYear();
        String yearStr = getPeriodYear(year);
        // Shadows the static trueStr with the same value.
        String trueStr = Boolean.TRUE.toString();

        List<String> period = null;
        if (periodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {
            int mBegin = 0; //月
            int mend = 0;

            // 计算周期为年(从1月到12月)
            if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                mBegin = 1;
                mend = MONTH_OF_YEAR;

                // 计算周期为半年(当前半年)
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                int halfYear = helper.getCurrentlyHalfYear();
                // Half year h covers months 6(h−1)+1 to 6h, so h = 2 gives months 7–12.
                mBegin = (halfYear - 1) * MONTH_OF_HALFYEAR + 1;
                mend = halfYear * MONTH_OF_HALFYEAR;

                // 计算周期为季度(当前季度)
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                int quarter = helper.getCurrentlyQuarter();
                // Quarter q covers months 3(q−1)+1 to 3q, so q = 3 gives months 7–9.
                mBegin = (quarter - 1) * MONTH_OF_QUARTER + 1;
                mend = quarter * MONTH_OF_QUARTER;
                // 计算周期为月(当前月)
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.MONTH.getIndex()) {
                mBegin = helper.getCurrentlyMonth();
                mend = mBegin;
            }

            // 组装结果
            if (isEb) {
                // 系统期间
                while (mBegin <= mend) {
                    // A fresh list for each entry, so these results are not tied to the per-thread
                    // cache.
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getPeriodMonth(mBegin));
                    period.add(trueStr);
                    periods.add(period);
                    mBegin++;
                }
            } else {
                // 经营预算期间
                while (mBegin <= mend) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    // The budget-period branch needs the numeric year as well as the month to form
                    // its period number, whereas the system branch uses the month alone.
                    period.add(getBgPeriodMonth(year, mBegin));
                    period.add(trueStr);
                    periods.add(period);
                    mBegin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
            int qBegin = 0; //季度
            int qEnd = 0;

            // 计算周期为年(从第1季度到第4季度)
            if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                qBegin = 1;
                qEnd = QUARTER_OF_YEAR;

                // 计算周期为半年(当前半年)
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                int halfYear = helper.getCurrentlyHalfYear(bizTime);
                // Half year h covers quarters 2(h−1)+1 to 2h, so h = 2 gives quarters 3–4.
                qBegin = (halfYear - 1) * QUARTER_OF_HALFYEAR + 1;
                qEnd = halfYear * QUARTER_OF_HALFYEAR;

            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                // This overload is given bizTime explicitly, unlike the month branch, which uses
                // the helper's stored date.
                qBegin = helper.getCurrentlyQuarter(bizTime);
                qEnd = qBegin;
            }

            // 组装结果
            if (isEb) {
                // 系统期间
                while (qBegin <= qEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getPeriodQuarter(qBegin));
                    period.add(trueStr);
                    periods.add(period);
                    qBegin++;
                }
            } else {
                // 经营预算期间
                while (qBegin <= qEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getBgPeriodQuarter(year, qBegin));
                    period.add(trueStr);
                    periods.add(period);
                    qBegin++;
                }
            }

        } else if (periodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
            int hyBegin = 0;
            int hyEnd = 0;

            // 计算周期为年(上半年到下半年)
            if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                hyBegin = 1;
                hyEnd = HALFYEAR_OF_YEAR;

                // 计算周期为半年(当前半年)
            } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                // A half-year cycle with a half-year unit yields the single current half.
                hyBegin = helper.getCurrentlyHalfYear(bizTime);
                hyEnd = hyBegin;
            }


            // 组装结果
            if (isEb) {
                // 系统期间
                while (hyBegin <= hyEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getPeriodHalfYear(hyBegin));
                    period.add(trueStr);
                    periods.add(period);
                    hyBegin++;
                }
            } else {
                // 经营预算期间
                while (hyBegin <= hyEnd) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(yearStr);
                    period.add(getBgPeriodHalfYear(year, hyBegin));
                    period.add(trueStr);
                    periods.add(period);
                    hyBegin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
            // The year string fills both the year and period slots.
            period = Lists.newArrayListWithCapacity(3);
            period.add(yearStr);
            period.add(yearStr);
            period.add(trueStr);
            periods.add(period);
        }

        return periods;
    }

    /**
     * 按计算期间类型和计算周期计算累计期间
     */
    private static List<List<String>> getAddup(boolean isEb, Date bizTime, int periodType, int calcPeriodType, int calcPeriodCycle, boolean hasActual) {
        // Builds a cumulative span: begin is the first unit of the current cycle. end is the end
        // of the current calcPeriodType step when hasActual is false, and the end of the whole
        // cycle when it is true. calcPeriodType can only be the unit or something coarser. Worked
        // with bizTime in August (cMonth 8, cQuarter 3, cHalfYear 2): a month unit with a quarter
        // step over the year gives months 1–9, or 1–12 with hasActual. A quarter unit with a
        // quarter step over a half year gives quarters 3–3, or 3–4.
        List<List<String>> periodNums = new LinkedList<>();
        if (bizTime == null) {
            return periodNums;
        }
        CalendarHelper helper = new CalendarHelper(bizTime);
        int begin = 0;
        int end = 0;
        //当前的年
        int cYear = helper.getCurrentlyYear();
        //当前年的 半年
        int cHalfYear = helper.getCurrentlyHalfYear();
        //当前年的 季度
        int cQuarter = helper.getCurrentlyQuarter();
        //当前年的 月度
        int cMonth = helper.getCurrentlyMonth();

        //当前的年  字符串
        String cYearStr = getPeriodYear(cYear);
        String trueStr = Boolean.TRUE.toString();
        List<String> period = null;
        if (periodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {
            if (calcPeriodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {
                // 计算周期为月(当前月)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.MONTH.getIndex()) {
                    // A single-month cycle has nothing to accumulate, so hasActual makes no
                    // difference.
                    begin = cMonth;
                    end = cMonth;
                    // 计算周期为季度(当前季度)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                    begin = (cQuarter - 1) * MONTH_OF_QUARTER + 1;
                    // Month step inside the quarter: August gives 7–8, or 7–9 with hasActual.
                    end = hasActual ? cQuarter * MONTH_OF_QUARTER : cMonth;
                    // 计算周期为半年(当前半年)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * MONTH_OF_HALFYEAR + 1;
                    // Month step inside the half year: August gives 7–8, or 7–12 with hasActual.
                    end = hasActual ? cHalfYear * MONTH_OF_HALFYEAR : cMonth;
                    // 计算周期为年(从1月到当前月)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // Month step inside the year: August gives 1–8, or 1–12 with hasActual.
                    end = hasActual ? MONTH_OF_YEAR : cMonth;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                // 计算周期为季度(当前季度)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                    begin = (cQuarter - 1) * MONTH_OF_QUARTER + 1;
                    // When step and cycle are both the quarter, the full quarter is returned
                    // regardless of hasActual.
                    end = cQuarter * MONTH_OF_QUARTER;
                    // 计算周期为半年(当前半年)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * MONTH_OF_HALFYEAR + 1;
                    // Quarter step inside the half year: the end is the last month of the current
                    // quarter, so August gives 7–9, or 7–12 with hasActual.
                    end = hasActual ? cHalfYear * MONTH_OF_HALFYEAR : cQuarter * MONTH_OF_QUARTER;
                    // 计算周期为年(从1月到当前季度)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // Quarter step across the year: August gives 1–9, or 1–12 with hasActual.
                    end = hasActual ? MONTH_OF_YEAR : cQuarter * MONTH_OF_QUARTER;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                // 计算周期为半年(当前半年)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * MONTH_OF_HALFYEAR + 1;
                    end = cHalfYear * MONTH_OF_HALFYEAR;
                    // 计算周期为年(从1月到当前半年)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // Half-year step across the year: August gives 1–12 either way because the
                    // current half already ends in month 12, whereas May would give 1–6 or 1–12.
                    end = hasActual ? MONTH_OF_YEAR : cHalfYear * MONTH_OF_HALFYEAR;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                // 计算周期为年(按年累计)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // Step and cycle both the year: always all twelve months.
                    end = MONTH_OF_YEAR;
                }
            }
            // 组装结果
            if (isEb) {
                // 系统期间
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getPeriodMonth(begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            } else {
                // 经营预算期间
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    // The numeric year is passed together with the month index to build the
                    // budget-period number.
                    period.add(getBgPeriodMonth(cYear, begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
            if (calcPeriodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                // 计算周期为季度(当前季度)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
                    begin = cQuarter;
                    end = begin;
                    // 计算周期为半年(当前半年)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * QUARTER_OF_HALFYEAR + 1;
                    // Quarter unit inside the half year: August (quarter 3, half 2) gives quarter
                    // 3–3, or 3–4 with hasActual.
                    end = hasActual ? cHalfYear * QUARTER_OF_HALFYEAR : cQuarter;
                    // 计算周期为年(从第1季度到当前季度)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // Quarter unit across the year: quarters 1 to the current quarter, or all four
                    // with hasActual.
                    end = hasActual ? QUARTER_OF_YEAR : cQuarter;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                // 计算周期为半年(当前半年)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = (cHalfYear - 1) * QUARTER_OF_HALFYEAR + 1;
                    end = cHalfYear * QUARTER_OF_HALFYEAR;
                    // 计算周期为年(从第1季度到当前半年)
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // Half-year step in quarters: half 1 ends at quarter 2 and half 2 at quarter
                    // 4.
                    end = hasActual ? QUARTER_OF_YEAR : cHalfYear * QUARTER_OF_HALFYEAR;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                // 计算周期为年(按年累计)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = QUARTER_OF_YEAR;
                }
            }
            // 组装结果
            if (isEb) {
                // 系统期间
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getPeriodQuarter(begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            } else {
                // 经营预算期间
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getBgPeriodQuarter(cYear, begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
            if (calcPeriodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                // 计算周期为半年(当前半年)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
                    begin = cHalfYear;
                    end = cHalfYear;
                } else if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    // Half-year unit across the year: halves 1 to the current half, or both with
                    // hasActual.
                    end = hasActual ? HALFYEAR_OF_YEAR : cHalfYear;
                }
            } else if (calcPeriodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                // 计算周期为年(按年累计)
                if (calcPeriodCycle == BgControlPeriodTypeEnum.YEAR.getIndex()) {
                    begin = 1;
                    end = HALFYEAR_OF_YEAR;
                }
            }
            // 组装结果
            if (isEb) {
                // 系统期间
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getPeriodHalfYear(begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            } else {
                // 经营预算期间
                while (begin <= end) {
                    period = Lists.newArrayListWithCapacity(3);
                    period.add(cYearStr);
                    period.add(getBgPeriodHalfYear(cYear, begin));
                    period.add(trueStr);
                    periodNums.add(period);
                    begin++;
                }
            }
        } else if (periodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
            // 计算周期为年(按年累计)
            period = Lists.newArrayListWithCapacity(3);
            period.add(cYearStr);
            period.add(cYearStr);
            period.add(trueStr);
            periodNums.add(period);
        }

        return periodNums;
    }

    /**
     * Month-to-date builder: only a month unit with a month step and cycle 0 produces entries,
     * namely months 1 to bizTime's month. April gives four entries. Any other unit or step returns
     * an empty list. Unlike getCurrPeriod and getAddup, entries go through getPeriodList, so they
     * are cached per thread and shared.
     */
    private static List<List<String>> getGrossByYear(boolean isEb, Date bizTime, int periodType, int calcPeriodType, int calcPeriodCycle) {
        List<List<String>> periodNums = new LinkedList<>();
        if (bizTime == null) {
            return periodNums;
        }
        CalendarHelper helper = new CalendarHelper(bizTime);
        int begin = 0;
        int end = 0;
        //当前的年
        int cYear = helper.getCurrentlyYear();

        //当前的月
        int cMonth = helper.getCurrentlyMonth();

        //当前的年  字符串
        String yearStr = getPeriodYear(cYear);
        List<String> period = null;

        if (periodType == BgControlPeriodTypeEnum.MONTH.getIndex() && calcPeriodType == BgControlPeriodTypeEnum.MONTH.getIndex()) {

            // 计算周期为年(按年累计)
            if (calcPeriodCycle == 0) {
                begin = 1;
                end = cMonth;
            }
            // 组装结果
            if (isEb) {
                // 系统期间
                while (begin <= end) {
                    // Joins the year and month with an underscore so getPeriodList's
                    // first-underscore split yields them back as separate elements.
                    period = getPeriodList(isEb, yearStr + "_" + getPeriodMonth(begin));
                    periodNums.add(period);
                    begin++;
                }
            } else {
                // 经营预算期间
                while (begin <= end) {
                    String periodNumber = getBgPeriodMonth(cYear, begin);
                    // The non-Eb number is expected to contain a dot, since getPeriodList takes
                    // the year from before the first dot.
                    period = getPeriodList(isEb, periodNumber);
                    periodNums.add(period);
                    begin++;
                }
            }
        }
        return periodNums;
    }


    /**
     * 获取年份
     * @param periodNumber 期间编码，以"."分隔
     * @return 第一个"."之前的部分
     */
    public static String getYear(String periodNumber) {
        // A null number gives null. Otherwise the result is the text before the first dot: "A.B.C"
        // gives "A", and a number without a dot is returned whole.
        if (periodNumber == null) {
            return null;
        }
        String[] tmpStr = periodNumber.split("\\.");
        // split drops trailing empty strings, so a number made only of dots yields an empty array
        // and falls through to null.
        if (tmpStr != null && tmpStr.length > 0) {
            return tmpStr[0];
        }
        return null;
    }

    /**
     * Returns the current month's bounds in the system default zone: index 0 is the first day at
     * 00:00:00 and index 1 is the last day at 23:59:59 with zero fraction. Both are computed from
     * a single now() reading, so they belong to the same month.
     */
    public static Date[] getPeriodOnMonth() {
        Date[] date = new Date[2];

        LocalDateTime now = LocalDateTime.now();
        // 本月最后一天的最后一秒(去掉纳秒)
        LocalDate lastMonthData = now.with(TemporalAdjusters.lastDayOfMonth()).toLocalDate();
        LocalDateTime lastDateTime = LocalDateTime.of(lastMonthData, LocalTime.MAX);
        // LocalTime.MAX carries 999999999 nanoseconds, and removing them leaves the end at a whole
        // second. Without this step Date.from would keep 23:59:59.999.
        LocalDateTime lastDateTimeNoNanos = lastDateTime.minusNanos(lastDateTime.getNano());
        Date lastDate = Date.from(lastDateTimeNoNanos.atZone(ZoneId.systemDefault()).toInstant());
        date[1] = lastDate;

        LocalDate firstMonthData = now.with(TemporalAdjusters.firstDayOfMonth()).toLocalDate();
        LocalDateTime firstDateTime = LocalDateTime.of(firstMonthData, LocalTime.MIN);
        Date firstDate = Date.from(firstDateTime.atZone(ZoneId.systemDefault()).toInstant());
        date[0] = firstDate;
        return date;
    }

    /**
     * 根据控制参数中的年和期间成员解析业务日期
     */
    public static Date parseBizTime(IControlParam controlParam) {

        String yearNum = null;
        String periodNum = null;

        if (controlParam.getBizModel().isEBByModel()) {
            yearNum = controlParam.getMember(false, SysDimensionEnum.Year.getNumber()).getNumber();
            periodNum = controlParam.getMember(false, SysDimensionEnum.Period.getNumber()).getNumber();
        } else {
            String budgetPeriod = controlParam.getMember(false, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            String[] arr = budgetPeriod.split("\\."); //期间中包含.时需要加\\
            // For a BudgetPeriod number the part before the first dot is the year and the part
            // after it is the period. With no dot, the period is left empty, which leads to the
            // current-time return below.
            yearNum = arr[0];
            periodNum = "";
            if (arr.length > 1) {
                periodNum = arr[1];
            }

        }

        // This check runs before the user-defined branch, so even user-defined models need
        // non-empty year and period parts to reach it.
        if (StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum)) {
            return new Date();
        }

        // 自定义期间单独处理
        if (controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
            // Prefers the full period number requested with true and falls back to the one
            // requested with false when that is null.
            String pnumber = controlParam.getFullPeriodNumber(true);
            if (pnumber == null) {
                pnumber = controlParam.getFullPeriodNumber(false);
            }
            return controlParam.getBizModel().getPeriodUtils().parseBizTime(pnumber);
        }

        String _year = "";
        String _month = "";

        // Keeps only the digit characters, so a year member "FY2024" becomes "2024" and a period
        // "M05" becomes "05".
        StringBuilder digits = new StringBuilder();
        int yearLength = yearNum.length();
        for (int i = 0; i < yearLength; i++) {
            char _char = yearNum.charAt(i);
            if (Character.isDigit(_char)) {
                digits.append(_char);
            }
        }
        _year = digits.toString();

        // Reuses the builder for the period; without clearing it the month would also carry the
        // year's digits.
        digits.setLength(0);
        int periodLength = periodNum.length();
        for (int i = 0; i < periodLength; i++) {
            char _char = periodNum.charAt(i);
            if (Character.isDigit(_char)) {
                digits.append(_char);
            }
        }
        _month = digits.toString();

        // Quarter periods map to the quarter's last month: digit "3" in "M_Q3" becomes month 9.
        // Only the exact strings "1" to "4" are rewritten; any other digit string is kept as the
        // month.
        if (periodNum.startsWith("M_Q") || periodNum.startsWith("Q_Q")) {

            if ("1".equals(_month)) {

                _month = "3";
            } else if ("2".equals(_month)) {
                _month = "6";
            } else if ("3".equals(_month)) {
                _month = "9";
            } else if ("4".equals(_month)) {
                _month = "12";
            }

        } else if (periodNum.startsWith("M_HF") || periodNum.startsWith("Q_HF") || periodNum.startsWith("HF_")) {
            if ("1".equals(_month)) {
                _month = "6";
            } else if ("2".equals(_month)) {
                _month = "12";
            }
        } else if (periodNum.endsWith("_YearTotal")) {
            _month = "12";

        }

        // A new GregorianCalendar starts at the current instant in the default zone. Only year,
        // month and day are overwritten, so the time of day in the result is the time of the call.
        Calendar calendar = new GregorianCalendar();
        try {
            // Integer.parseInt throws NumberFormatException when no digits were found, for example
            // a period with neither digits nor a recognised suffix. The catch below rethrows it
            // unchanged.
            calendar.set(Calendar.YEAR, Integer.parseInt(_year));
            // Calendar months are zero-based, so the parsed month is reduced by one: "9" becomes
            // September.
            calendar.set(Calendar.MONTH, Integer.parseInt(_month) - 1); // 月份从0开始
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } catch (Exception ex) {
            throw ex;
        }
        return calendar.getTime();
    }


}
