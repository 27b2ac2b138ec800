/*
 * Builds the budget-period dimension as a tree of fiscal-year members, each holding its own copy
 * of a half-year, quarter and month subtree. initSpecialTrees reads the model's start year, preset
 * year count, first month and period type, then calls initYearTree to attach one FY node per year
 * under this node. initPeriodTree then builds a single year-independent subtree whose names carry
 * the default year 9999 and deep-copies it under every child of this node through copyTree, which
 * puts the real year into names, numbers, dates and sequence numbers. initYearTree must run first,
 * because the copy loop walks the children it creates. Every node comes from getTreeModel, so all
 * share this tree's model and dimension.
 */
package kd.epm.eb.business.model.entity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.epm.eb.common.enums.PresetPeriodEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ResUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.interfaces.IInitSpecialTree;

public class BudgetPeriodMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {
    /**
     * Start and end month (1 to 12) and day of the period; months wrap past December when the
     * fiscal year starts after January.
     */
    private int effmonth;
    private int effday;
    private int expmonth;
    private int expday;
    /**
     * Concrete start at 00:00:00 and end at 23:59:59, set through createDate by copyTree and
     * initYearTree; nodes built by initPeriodTree before copying leave them null.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Month-and-day text from the "%1月%2日" resource format; copyTree turns 28 into 29 in expdate
     * for a February ending in a leap year.
     */
    private String effdate;
    private String expdate;
    /**
     * Localized names keyed by language; nodes built in initPeriodTree carry the default year
     * 9999, which copyTree swaps for the real year.
     */
    public ILocaleString langName = null;

    public void setLangName(ILocaleString langName) {
        this.langName = langName;
    }

    public ILocaleString getLangName() {
        return this.langName;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Days per month, indexed by month number, so index 0 is unused. February is always 28 here;
     * copyTree and initYearTree change it to 29 for a leap year.
     */
    private int[] getDayOfMonth() {
        return new int[] {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    }

    public BudgetPeriodMemTree() {
        super();
    }

    public BudgetPeriodMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public String getEffdate() {
        return effdate;
    }

    public void setEffdate(String effdate) {
        this.effdate = effdate;
    }

    public String getExpdate() {
        return expdate;
    }

    public void setExpdate(String expdate) {
        this.expdate = expdate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public void initSpecialTrees() {
        /**
         * 先构造年度节点，再按期间类型（月/季/半年）构造各年度下的期间树
         */
        String sysperiod = model.getString("sysperiod");
        String startYearSeq = model.getString("startfy");
        // startfy is a one-based year sequence counted from 1997: startfy 22 gives 22 + 1997 - 1 =
        // 2018.
        int firstYear = 1997;
        int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
        int presetyear = model.getInt("presetyear");
        int M_Year_StartM = model.getInt("beginperiod");
        // endyear is exclusive in initYearTree, so presetyear 3 from 2018 yields FY2018, FY2019
        // and FY2020.
        int endyear = startYear + presetyear;
        initYearTree(startYear, endyear, M_Year_StartM);
        // Same value as M_Year_StartM; it fixes which calendar month is the first half-year,
        // quarter and month of every year.
        int beginPeriod = model.getInt("beginperiod");

        // Month type builds half-years, quarters and months; quarter type stops at quarters;
        // half-year type builds half-years only. Any other sysperiod value leaves the year nodes
        // without children.
        if (String.valueOf(PresetPeriodEnum.MONTH.getIndex()).equals(sysperiod)) {
            initPeriodTree(beginPeriod, true, true, true);
        } else if (String.valueOf(PresetPeriodEnum.QUARTER.getIndex()).equals(sysperiod)) {
            initPeriodTree(beginPeriod, true, true, false);
        } else if (String.valueOf(PresetPeriodEnum.HALFYEAR.getIndex()).equals(sysperiod)) {
            initPeriodTree(beginPeriod, true, false, false);
        }
    }

    /**
     * Each enabled level nests under the nearest enabled level above it, and nodes with no parent
     * are gathered in roots; only the roots are copied under each year, and their children follow
     * through copyTree's recursion.
     */
    public void initPeriodTree(int beginPeriod, boolean cludeHalfYear, boolean cludeQrt, boolean cludeMonth) {
        // Created half-year and quarter nodes are kept by index so the lower levels can look up
        // their parent.
        AbstractDimensionMemTree[] hfyear = new AbstractDimensionMemTree[2];
        AbstractDimensionMemTree[] qrtyear = new AbstractDimensionMemTree[4];
        List<BudgetPeriodMemTree> roots = new ArrayList<>();
        // parent is never reassigned in the half-year loop, so half-years, when built, are always
        // roots.
        AbstractDimensionMemTree parent = null;
        ILocaleString langName = null;
        String RESOURCE_PATCH = "bgmdxml.bgmd.BudgetPeriod_insert.xml.BudgetPeriod.";
        String DEFAULT_YEAR="9999";
        if (cludeHalfYear) {
            for (int i = 1; i <= 2; i++) {
                // Half-year i starts 6(i-1) months after beginPeriod and spans six months: with
                // beginPeriod 4, HF1 runs April to September and HF2 runs October to March, since
                // getMonth(10, 5) = 15 wraps to 3.
                int hf_startM = getMonth(beginPeriod, (i - 1) * 6);
                int hf_startD = 1;
                int hf_endM = getMonth(hf_startM, 5);
                // The day table always gives 28 for February, so a half-year ending in February
                // gets 28 here; copyTree raises it to 29 per concrete leap year.
                int hf_endD = getDayOfMonth()[hf_endM];
                if (i == 1) {
                    langName =ResManager.getLocaleString("%1年上半年",RESOURCE_PATCH + "HF1","epm-eb-business");
                } else {
                    langName =ResManager.getLocaleString("%1年下半年",RESOURCE_PATCH + "HF2","epm-eb-business");
                }
                // The %1 slot is filled with 9999, the default year that copyTree later replaces
                // with the actual year.
                langName = ResUtils.loadLocale(langName,new Object[]{DEFAULT_YEAR});
                String number = "HF" + i;
                BudgetPeriodMemTree p =
                    setPeriodValue(langName, number, parent, hf_startM, hf_startD, hf_endM, hf_endD, i);
                hfyear[i - 1] = p;
                if (parent == null) {
                    roots.add(p);
                }
            }
        }
        if (cludeQrt) {
            for (int i = 1; i < 5; i++) {
                // Quarters 1 and 2 go under HF1 and quarters 3 and 4 under HF2; without half-years
                // every quarter becomes a root.
                if (cludeHalfYear) {// 上半年还是下半年
                    if (i == 1 || i == 2) {
                        parent = hfyear[0];
                    } else {
                        parent = hfyear[1];
                    }
                } else {
                    parent = null;
                }
                // Quarter i starts 3(i-1) months after beginPeriod: with beginPeriod 11, Q1 runs
                // November to January because getMonth(11, 2) = 13 wraps to 1.
                int Q_startM = getMonth(beginPeriod, (i - 1) * 3);
                int Q_startD = 1;
                int Q_endM = getMonth(Q_startM, 2);
                int Q_endD = getDayOfMonth()[Q_endM];
                String number = "Q" + i;
                switch (i) {
                    case 1:
                        langName =ResManager.getLocaleString("%1年1季度",RESOURCE_PATCH + "Q1","epm-eb-business");
                        break;
                    case 2:
                        langName =ResManager.getLocaleString("%1年2季度",RESOURCE_PATCH + "Q2","epm-eb-business");
                        break;
                    case 3:
                        langName =ResManager.getLocaleString("%1年3季度",RESOURCE_PATCH + "Q3","epm-eb-business");
                        break;
                    case 4:
                        langName =ResManager.getLocaleString("%1年4季度",RESOURCE_PATCH + "Q4","epm-eb-business");
                        break;
                    default:
                        break;
                }
                langName = ResUtils.loadLocale(langName,new Object[]{DEFAULT_YEAR});
                BudgetPeriodMemTree qrt =
                    setPeriodValue(langName, number, parent, Q_startM, Q_startD, Q_endM, Q_endD, i);
                qrtyear[i - 1] = qrt;
                if (parent == null) {
                    roots.add(qrt);
                }
            }
        }
        if (cludeMonth) {
            for (int i = 1, count = 12; i <= count; i++) {
                // Months nest under quarters when quarters exist, else under half-years, else they
                // are roots; with quarters, months 1 to 3 go under Q1 and so on.
                if (cludeQrt) {
                    if (i <= 3) {
                        parent = qrtyear[0];
                    } else if (i <= 6) {
                        parent = qrtyear[1];
                    } else if (i <= 9) {
                        parent = qrtyear[2];
                    } else {
                        parent = qrtyear[3];
                    }
                } else if (cludeHalfYear) {
                    // 上半年还是下半年
                    if (i <= 6) {
                        parent = hfyear[0];
                    } else {
                        parent = hfyear[1];
                    }
                } else {
                    parent = null;
                }
                // Month i is i-1 months after beginPeriod, so M01 to M12 are fiscal positions, not
                // calendar months: with beginPeriod 4, M01 is April and M10 is January.
                int M_startM = getMonth(beginPeriod, (i - 1) * 1);
                int M_startD = 1;
                int M_endM = M_startM;
                int M_endD = getDayOfMonth()[M_endM];
                // Numbers are zero-padded to two digits, giving M01 through M12.
                String number = "M0" + i;
                if (i >= 10) {
                    number = "M" + i;
                }
                switch (i) {
                    case 1:
                        langName =ResManager.getLocaleString("%1年1月",RESOURCE_PATCH + "M01","epm-eb-business");
                        break;
                    case 2:
                        langName =ResManager.getLocaleString("%1年2月",RESOURCE_PATCH + "M02","epm-eb-business");
                        break;
                    case 3:
                        langName =ResManager.getLocaleString("%1年3月",RESOURCE_PATCH + "M03","epm-eb-business");
                        break;
                    case 4:
                        langName =ResManager.getLocaleString("%1年4月",RESOURCE_PATCH + "M04","epm-eb-business");
                        break;
                    case 5:
                        langName =ResManager.getLocaleString("%1年5月",RESOURCE_PATCH + "M05","epm-eb-business");
                        break;
                    case 6:
                        langName =ResManager.getLocaleString("%1年6月",RESOURCE_PATCH + "M06","epm-eb-business");
                        break;
                    case 7:
                        langName =ResManager.getLocaleString("%1年7月",RESOURCE_PATCH + "M07","epm-eb-business");
                        break;
                    case 8:
                        langName =ResManager.getLocaleString("%1年8月",RESOURCE_PATCH + "M08","epm-eb-business");
                        break;
                    case 9:
                        langName =ResManager.getLocaleString("%1年9月",RESOURCE_PATCH + "M09","epm-eb-business");
                        break;
                    case 10:
                        langName =ResManager.getLocaleString("%1年10月",RESOURCE_PATCH + "M10","epm-eb-business");
                        break;
                    case 11:
                        langName =ResManager.getLocaleString("%1年11月",RESOURCE_PATCH + "M11","epm-eb-business");
                        break;
                    case 12:
                        langName =ResManager.getLocaleString("%1年12月",RESOURCE_PATCH + "M12","epm-eb-business");
                        break;
                    default:
                        break;
                }
                langName = ResUtils.loadLocale(langName,new Object[]{DEFAULT_YEAR});
                BudgetPeriodMemTree mq =
                    setPeriodValue(langName, number, parent, M_startM, M_startD, M_endM, M_endD, i);
                if (parent == null) {
                    roots.add(mq);
                }
            }
        }

        // Each child of this node is treated as a year node: its year is parsed from the number
        // (FY2018 gives 2018) and a deep copy of every root is appended to it; the year's name and
        // date texts then pass through transName and transData.
        for (AbstractDimensionMemTree yearTree : getChildren()) {
            for (BudgetPeriodMemTree root : roots) {
                int year = Integer.parseInt(yearTree.getNumber().replaceAll("FY", ""));
                yearTree.getChildren()
                    .add(copyTree(root, (BudgetPeriodMemTree)yearTree, yearTree.getName(), year, beginPeriod));
            }
            yearTree.setName(transName(yearTree.getName(), yearTree.getNumber()));
            ((BudgetPeriodMemTree)yearTree).setEffdate(transData(((BudgetPeriodMemTree)yearTree).getEffdate()));
            ((BudgetPeriodMemTree)yearTree).setExpdate(transData(((BudgetPeriodMemTree)yearTree).getExpdate()));
        }
    }

    /**
     * 将期间树 periodTree 复制为 parentTree 的子节点，并替换为具体年份
     * 
     * @param periodTree
     * @param parentTree
     * @param yearName
     * @param year
     * @param beginPeriod
     * @return
     */
    private BudgetPeriodMemTree copyTree(BudgetPeriodMemTree periodTree, BudgetPeriodMemTree parentTree, String yearName,
        int year, int beginPeriod) {
        BudgetPeriodMemTree returnTree = null;
        // A null template or parent returns null before any node is built.
        if (periodTree == null || parentTree == null) {
            return returnTree;
        }
        returnTree = getTreeModel();
        // The plain name is the year node's name followed by the template node's name.
        returnTree.setName(transName(yearName + periodTree.getName(), periodTree.getNumber()));
        if (periodTree.getLangName() != null) {
            ILocaleString clone = new LocaleString();
            // Each language's name has its first 9999 replaced by the year; a language whose name
            // is null is left out of the copy.
            for (String langString : periodTree.getLangName().keySet()) {
                String name = periodTree.getLangName().get(langString);
                if (name != null) {
                    // 国际化名称中只有默认年份需要替换
                    clone.setItem(langString, name.replaceFirst("9999", String.valueOf(year)));
                }
            }
            returnTree.setLangName(clone);
        }
        // Numbers are qualified by year, for example FY2018.Q1, so one template yields distinct
        // members for each year.
        returnTree.setNumber("FY" + year + "." + periodTree.getNumber());
        returnTree.setAggoprt(periodTree.getAggoprt());
        returnTree.setIsleaf(periodTree.getIsleaf());
        returnTree.setEffmonth(periodTree.getEffmonth());
        returnTree.setEffday(periodTree.getEffday());
        returnTree.setExpmonth(periodTree.getExpmonth());
        // A month before the fiscal year's first month falls in the next calendar year. Only a
        // template ending in February is adjusted for a leap year, and the displayed end date
        // string is changed to match.
        int startYear = periodTree.getEffmonth() < beginPeriod ? year + 1 : year;
        // Example: beginPeriod 4 and year 2019: the M11 template is February, 2 < 4 puts its end
        // in 2020, a leap year, so expday becomes 29.
        int endYear = periodTree.getExpmonth() < beginPeriod ? year + 1 : year;
        if (periodTree.getExpmonth() == 2 && isleapyear(endYear)) {
            returnTree.setExpday(29);
            // Every 28 in the end-date text becomes 29 to match the adjusted day.
            returnTree.setExpdate(periodTree.getExpdate().replaceAll("28", "29"));
        } else {
            returnTree.setExpdate(periodTree.getExpdate());
            returnTree.setExpday(periodTree.getExpday());
        }
        returnTree.setEffdate(transData(periodTree.getEffdate()));
        // Start is midnight of the first day and end is 23:59:59 of the last day, both from the
        // template's month and day and the year worked out above.
        returnTree.setStartDate(createDate(startYear, returnTree.getEffmonth(), returnTree.getEffday(), true));
        returnTree.setEndDate(createDate(endYear, returnTree.getExpmonth(), returnTree.getExpday(), false));
        returnTree.setParent(parentTree.getId());
        // The copy sits one level below the year node or copied parent it is attached to.
        returnTree.setLevel(parentTree.getLevel() + 1);
        // 规则为 年份 + 层级 + 两位序号，如 2018201
        StringBuilder _seq = new StringBuilder(7);
        _seq.append(year).append(returnTree.getLevel());
        // Single-digit template sequences are padded to two digits: year 2018, level 3 and dseq 4
        // give 2018304, while dseq 12 gives 2018312.
        if (periodTree.getDseq() < 10) {
            _seq.append(0).append(periodTree.getDseq());
        } else {
            _seq.append(periodTree.getDseq());
        }
        returnTree.setDseq(Integer.parseInt(_seq.toString()));
        // The long number chains the parent's long number and this node's number with "!".
        returnTree.setLongnumber(parentTree.getLongnumber() + "!" + returnTree.getNumber());

        // Recursion copies every template child with the same year and beginPeriod, so the whole
        // template subtree is repeated under returnTree.
        for (AbstractDimensionMemTree child : periodTree.getChildren()) {
            returnTree.getChildren().add(copyTree((BudgetPeriodMemTree) child, returnTree, yearName, year, beginPeriod));
        }
        return returnTree;
    }

    /**
     * 目前原样返回
     * 
     * @param dataName
     */
    private String transData(String dataName) {
        return dataName;
    }

    /**
     * 目前原样返回名称
     * 
     * @param name
     * @param number
     */
    private String transName(String name, String number) {
        return name;
    }

    /**
     * Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
     */
    private boolean isleapyear(int year) {
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    /**
     * Adds differ months to a month and wraps once past 12, so getMonth(11, 3) = 2; a single wrap
     * is enough for the calls here, where differ is at most 11 and month is expected to be 1 to
     * 12.
     */
    private int getMonth(int month, int differ) {
        return month + differ >= 13 ? month + differ - 12 : month + differ;
    }

    /**
     * Creates one FY node per year in [startYear, endyear) directly under this node, each spanning
     * twelve months from startMonth with concrete start and end dates.
     */
    public void initYearTree(int startYear, int endyear, int startMonth) {
        /** 财年 结束 月份 */
        int M_Year_EndM = getMonth(startMonth, 11);
        /** 财年 结束 天数 */
        int M_Year_EndD = getDayOfMonth()[M_Year_EndM];
        int M_Year_StartD = 1;
        String number;
        // Simplified and traditional Chinese keep the formatted "%1年" text; every other language
        // gets only the year digits, such as 2018.
        List<String> needYearLangStringList = Lists.newArrayList(Lang.zh_CN.name(), Lang.zh_TW.name());
        for (int actualYear = startYear; actualYear < endyear; actualYear++) {
            number = "FY" + actualYear;
            ILocaleString langName =ResManager.getLocaleString("%1年",
                "bgmdxml.bgmd.BudgetPeriod_insert.xml.BudgetPeriod.FY","epm-eb-business");
            langName = ResUtils.loadLocale(langName,new Object[]{actualYear});
            for (String lang : langName.keySet()) {
                //需要有“年”等字样的语言直接跳过
                if (needYearLangStringList.contains(lang)) {
                    continue;
                }
                // 无“年”等字样的语言为年份数字数值
                langName.setItem(lang, Convert.toStr(actualYear));
            }
            // A year that does not start in January ends in the next calendar year.
            int endYear = M_Year_EndM < startMonth ? actualYear + 1 : actualYear;
            // Example: startMonth 3 ends in February of the next year, so FY2023 ends on 29
            // February 2024 while FY2024 ends on 28 February 2025.
            int endDay = M_Year_EndM == 2 && isleapyear(endYear) ? 29 : M_Year_EndD;
            // Passing this as parent appends the year node to this node's children and marks this
            // node non-leaf; dseq is the actual year.
            BudgetPeriodMemTree fy = setPeriodValue(langName, number, this, startMonth, M_Year_StartD, M_Year_EndM,
                endDay, actualYear);
            // Overrides the leaf flag that setPeriodValue sets, since initPeriodTree later adds
            // period children beneath it.
            fy.setIsleaf(false);
            fy.setLevel(this.getLevel() + 1);
            fy.setParent(this.getId());
            fy.setStartDate(createDate(actualYear, startMonth, M_Year_StartD, true));
            fy.setEndDate(createDate(endYear, M_Year_EndM, endDay, false));
            fy.setLongnumber(this.getLongnumber() + "!" + number);
        }
    }

    /**
     * 给定年月日 生成当天的起始时刻或者结束时刻(根据是否起始)
     * 
     * @param actualYear
     * @param month
     * @param day
     * @param isStart
     * @return
     */
    private Date createDate(int actualYear, int month, int day, boolean isStart) {
        if (isStart) {
            // Calendar months are zero-based, hence month - 1.
            Calendar calendar = new GregorianCalendar(actualYear, month - 1, day, 0, 0, 0);
            return calendar.getTime();
        }
        Calendar calendar = new GregorianCalendar(actualYear, month - 1, day, 23, 59, 59);
        return calendar.getTime();
    }

    /**
     * Creates a leaf node with aggoprt "1" and attaches it to parent if one is given. Adding a
     * child marks the parent as non-leaf. The effective and expiry dates are also stored as
     * formatted month and day text.
     */
    private BudgetPeriodMemTree setPeriodValue(ILocaleString name, String number, AbstractDimensionMemTree parent,
        int startMonth, int startDay, int endMonth, int endDay, int dseq) {
        BudgetPeriodMemTree period = getTreeModel();
        period.setLangName(name);
        period.setNumber(number);
        period.setAggoprt("1");
        period.setDseq(dseq);
        period.setIsleaf(true);
        period.setEffmonth(startMonth);
        period.setEffday(startDay);
        period.setExpmonth(endMonth);
        period.setExpday(endDay);
        // Both texts use the same resource key, filled with month and day.
        period.setEffdate(
            ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", new Object[]{startMonth, startDay}));
        period.setExpdate(
            ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", new Object[]{endMonth, endDay}));
        if (parent != null) {
            parent.setIsleaf(false);
            parent.getChildren().add(period);
        }
        return period;
    }

    /**
     * New nodes take this node's dimension and model, so nodes made while copying stay bound to
     * the same model.
     */
    private BudgetPeriodMemTree getTreeModel() {
        BudgetPeriodMemTree ye = new BudgetPeriodMemTree();
        ye.setDimension(getDimension());
        ye.setModel(getModel());
        return ye;
    }

    /**
     * Reports the system budget-period dimension number.
     */
    @Override
    public String getDimensionNumber() {
        return SysDimensionEnum.BudgetPeriod.getNumber();
    }
}
