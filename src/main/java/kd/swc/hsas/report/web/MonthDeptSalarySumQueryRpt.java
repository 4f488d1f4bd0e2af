/*
 * Builds a monthly salary summary by administrative department for one payroll org, currency and
 * period range. query stores the filter in instance fields (org-level column keys, chosen salary
 * items, group ids), then buildDataSet runs the pipeline. It loads calculation-table rows and
 * turns each salary item into an A<id> column, totalled per department and month. It adds
 * paid-person counts, optionally rolls lower departments into their parents, appends a subtotal
 * per department and flattens everything into a fixed row layout. getColumns builds matching
 * headers from the same instance state, so the headers follow whatever the last query left there.
 */
package kd.swc.hsas.report.web;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsas.report.common.SalaryRptUtils;
import kd.swc.hsas.report.helper.SalaryRptHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/*
 * 月度薪酬数据部门汇总表
 */
public class MonthDeptSalarySumQueryRpt extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(MonthDeptSalarySumQueryRpt.class);

    private static final String ENTITY_CALTABLE = "hsas_caltable";
    private static final String ENTITY_ADMINSTRUCT = "hbss_adminstruct";

    private static final String ORGID = "orgid";
    private static final String LONGNUMBER = "longnumber";
    private static final String ISSUMROW = "issumrow";
    private static final String CURRENCY = "currency";
    private static final String NUMBER = "number";
    private static final String BELONGPERIOD = "belongperiod";
    private static final String PERSONNUM = "personnum";
    private static final String NAME = "name";
    private static final String ORG = "org";
    private static final String STARTPERIOD = "startperiod";
    private static final String ENDPERIOD = "endperiod";
    private static final String ADMINORG = "adminorg";
    private static final String ISSHOWLOWER = "isshowlower";

    private static final String LASTLEVEL = "lastlevel";
    private static final String EMPGROUP = "empgroup";
    private static final String PAYROLLGROUP = "payrollgroup";
    private static final String LABORRELTYPE = "laborreltype";
    private static final String CALCURRENCY = "calcurrency";
    private static final String SALARYITEM = "salaryitem";
    private static final String ISSHOWNULL = "isshownull";
    private static final String LEVEL = "level";
    private static final String TEMPNUMBER = "tempnumber";
    private static final String TITLEMSG = "titlemsg";

    /**
     * Fixed string columns placed after the org-level columns and before the salary-item columns
     * in every output row; intitReportFileds and fillDataSet both depend on this order and length.
     */
    private static String[] FIX_FIELD = {ORGID, LONGNUMBER, ISSUMROW, CURRENCY, NUMBER, BELONGPERIOD, PERSONNUM, NAME,
        TITLEMSG};

    // 公式取数
    private static String[] COMM_FILTERS = {"entrydate", "regulardate", "actualquitdate",
        "empposorgrelv.enterprise.name", "position.name", "empposorgrelv.isprimary", "empposorgrelv.postype.name",
        "laborrelstatus.name", "caltask.name", "calrule.name", "paysubject.name", "adminorg.name",
        "taxunit.name"};

    /**
     * Filter values captured by handleFilter; they live on the instance and are read by every
     * later step of the same query.
     */
    private long orgFilter;
    private String exportOrgName;
    /**
     * startPeriodFilter and endPeriodFilter are normalized in handleFilter and then used as an
     * inclusive start and an exclusive end, while exportPeriodFilter keeps the end date as picked
     * for the title text.
     */
    private Date startPeriodFilter;
    private Date endPeriodFilter;
    private Date exportPeriodFilter;
    private long adminOrgFilter;
    private boolean isShowlowerFilter;
    private int lastLevelFilter;

    /**
     * Long number of the selected admin org, the prefix that getOrgDataDy matches descendants
     * against.
     */
    private String adminOrgNumberFilter;

    private long calCurrencyFilter;
    private boolean isShowNullFilter;
    private int calCurrencyPrecision;

    /**
     * Ids picked in the filter; an empty list means no restriction, except for employee groups,
     * which then fall back to the groups the user may see.
     */
    private List<Long> empGroupList = new ArrayList<>();
    private List<Long> payRollGroupList = new ArrayList<>();
    private List<Long> laborrelTypeList = new ArrayList<>();
    /**
     * salaryItemList holds item ids and salaryItemFieldList the matching column keys "A" + id at
     * the same index; getCalTableSet and addSalaryItemColumns pair them by index, and
     * removeNullItem rebuilds both together.
     */
    private List<Long> salaryItemList = new ArrayList<>();
    private List<String> salaryItemFieldList = new ArrayList<>();

    /**
     * Salary item rows keyed by the id as a string, used to look up data type, precision and
     * rounding.
     */
    private Map<String, DynamicObject> salaryItemDynaMap = new HashMap<>();
    /**
     * Column keys org_<level>, one per level from the selected org's level down to the last-level
     * filter.
     */
    private List<String> adminorgFiledKey = new ArrayList<>();
    private Map<String, String> salaryItemNameMap = new HashMap<>();
    private Map<String, String> adminOrgMap = new HashMap<>();

    /**
     * Output column keys and their types, built by intitReportFileds in the order org levels,
     * FIX_FIELD, salary items.
     */
    private String[] reportFiledKey;
    private DataType[] dataTypes;
    private QFilter commfilter;
    private int startLevel;
    /**
     * Rows whose issumrow value equals this filter value are skipped in fillDataSet.
     */
    private String sumTypeSign;

    /**
     * handleFilter must run before buildDataSet, which reads only the fields it sets.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object extra) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        handleFilter(filterInfo);
        return buildDataSet();
    }

    /**
     * handle过滤条件
     *
     * @param filterInfo
     */
    private void handleFilter(FilterInfo filterInfo) {

        // The org value is also read as a DynamicObject to take its name for the title row.
        orgFilter = filterInfo.getLong(ORG);
        exportOrgName = ((DynamicObject)filterInfo.getValue(ORG)).getString(NAME);
        startPeriodFilter = filterInfo.getDate(STARTPERIOD);
        endPeriodFilter = filterInfo.getDate(ENDPERIOD);
        // Kept unshifted because endPeriodFilter is moved below; buildTitleMsg formats this value.
        exportPeriodFilter = filterInfo.getDate(ENDPERIOD);
        adminOrgFilter = filterInfo.getLong(ADMINORG);
        isShowlowerFilter = filterInfo.getBoolean(ISSHOWLOWER);
        lastLevelFilter = filterInfo.getInt(LASTLEVEL);

        calCurrencyFilter = filterInfo.getLong(CALCURRENCY);
        isShowNullFilter = filterInfo.getBoolean(ISSHOWNULL);

        // Extra conditions on the calculation table from the common filter panel; when null, no
        // formula columns are selected and filterDataSet is not run.
        commfilter = filterInfo.getCommFilter().get(ENTITY_CALTABLE);

        // Offset 0 gives the start used with >= and offset 1 the end used with < in
        // queryRawTbleSet.
        startPeriodFilter = SalaryRptUtils.getMonthFirstDay(startPeriodFilter, 0);
        endPeriodFilter = SalaryRptUtils.getMonthFirstDay(endPeriodFilter, 1);
        sumTypeSign = filterInfo.getString("sumtypesign");
        // Amount-type items are rounded to this currency precision in fillDataSet and shown with
        // it in addSalaryItemColumns.
        calCurrencyPrecision = filterInfo.getDynamicObject(CALCURRENCY).getInt("amtprecision");

        SalaryRptHelper helper = new SalaryRptHelper();
        // Maps org_<level> keys to the captions of the org columns.
        adminOrgMap = helper.getAdminOrgColumnMap();
        // 初始化组织层级相关字段组织
        initAdminOrgFieldsNumber(lastLevelFilter);
        // 人员范围
        setListFilter(filterInfo, empGroupList, EMPGROUP);
        // 薪资发放组
        setListFilter(filterInfo, payRollGroupList, PAYROLLGROUP);
        // 关系类型
        setListFilter(filterInfo, laborrelTypeList, LABORRELTYPE);
        // 薪酬项目
        setListFilter(filterInfo, SALARYITEM);
    }

    /**
     * 初始化共组织层级相关字段属性 起止层级，计算走字段数量
     *
     * @param lastLevel
     */
    private void initAdminOrgFieldsNumber(int lastLevel) {
        // Reads the selected org's long number from the admin structure, derives its level and
        // creates one column key per level down to lastLevel.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(ENTITY_ADMINSTRUCT);

        QFilter filter = new QFilter(ADMINORG + ".id", "=", adminOrgFilter);
        DynamicObject[] orgItem = serviceHelper.query("longnumber,level", new QFilter[] {filter});

        // Takes the first match, so a structure row for adminOrgFilter has to exist.
        adminOrgNumberFilter = orgItem[0].getString(LONGNUMBER);
        startLevel = SalaryRptUtils.parseLongNumberToLevel(adminOrgNumberFilter);
        // Example: startLevel 2 and lastLevel 4 give org_2, org_3, org_4; when lastLevel is below
        // startLevel no key is added.
        for (int i = 0; i <= (lastLevel - startLevel); i++) {
            adminorgFiledKey.add("org_" + (i + startLevel));
        }
    }

    /**
     * 默认添加，有选择按选择add
     *
     * @param filterInfo
     */
    private void setListFilter(FilterInfo filterInfo, List<Long> list, String key) {
        // Appends the id of every selected base data row to the given list; a missing item or
        // empty value leaves the list as it is, which later means no restriction.
        FilterItemInfo itemInfo = filterInfo.getFilterItem(key);
        if (itemInfo != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection)itemInfo.getValue();
            if (collection != null) {
                for (DynamicObject item : collection) {
                    list.add(item.getLong("id"));
                }
            }
        }
    }

    /**
     * 默认添加，有选择按选择add
     *
     * @param filterInfo
     */
    private void setListFilter(FilterInfo filterInfo, String key) {
        // Loads the salary items that define the item columns and fills the item lists and maps
        // from them.
        FilterItemInfo itemInfo = filterInfo.getFilterItem(key);
        // 薪酬项目必填，不用作空判断
        DynamicObjectCollection salaryItems = queryAmountSalaryItem(itemInfo);
        initSalaryItemData(salaryItems);

    }

    /**
     * 初始化薪酬项目相关数据
     *
     * @param salaryItems
     */
    private void initSalaryItemData(DynamicObjectCollection salaryItems) {
        // Appends to the existing lists; each item contributes one id, one A<id> key and one map
        // entry, keeping both lists index-aligned.
        if (salaryItems == null) {
            return;
        }
        for (DynamicObject salaryItem : salaryItems) {
            salaryItemList.add(salaryItem.getLong("id"));
            salaryItemFieldList.add("A" + salaryItem.getString("id"));
            salaryItemDynaMap.put(salaryItem.getString("id"), salaryItem);
            if (salaryItemNameMap == null) {
                continue;
            }
            salaryItemNameMap.put(salaryItem.getString("id"), salaryItem.getString(NAME));
        }
    }

    /**
     * 查询金额类型的薪酬项目
     *
     * @param itemInfo
     * @return
     */
    private DynamicObjectCollection queryAmountSalaryItem(FilterItemInfo itemInfo) {
        // 查询采集
        List<String> types = new ArrayList<>(1);
        // Only items stored as amount or num are loaded, since these are the values the report
        // sums.
        types.add("amount");
        types.add("num");

        QFilter filter = new QFilter("datatype.storagetype", "in", types);

        List<String> enables = new ArrayList<>(1);
        enables.add("0");
        enables.add("1");
        // Items with enable 0 or 1 are both included.
        filter.and("enable", "in", enables);

        // 如非空再过滤
        if ((itemInfo != null) && (itemInfo.getValue() != null)) {
            // When items were picked, the query is restricted to them; otherwise every matching
            // item visible to the org is used.
            DynamicObjectCollection items = (DynamicObjectCollection)itemInfo.getValue();
            List<Long> idList = new ArrayList<>(items.size());
            for (DynamicObject item : items) {
                idList.add(item.getLong("id"));
            }
            if (idList.size() > 0) {
                filter.and("id", "in", idList);
            }
        }

        // 基础数据默认过滤
        IBaseDataService baseDataService = new BaseDataService();
        // Adds the base data visibility filter of hsbs_salaryitem for the payroll org.
        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgFilter);
        filter.and(qFilter);

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        // Sorted by item type then number, which fixes the order of salaryItemList and therefore
        // of the item columns.
        return serviceHelper
            .queryColl(
                "id, salaryitemtype.name, name, dataprecision.scale, dataround.number, datatype.name, datatype.storagetype, datatype.showtype",
                new QFilter[] {filter}, "salaryitemtype, number");
    }

    /**
     * 初始化报表列表字段名
     */
    private void intitReportFileds() {
        // Example: 3 org keys, 9 fixed fields and 2 items give 14 columns, with indexes 0-2 for
        // org levels, 3-11 for FIX_FIELD and 12-13 for the A plus id keys.
        int fixSize = FIX_FIELD.length;
        int salarySize = salaryItemList.size();
        int orgSize = adminorgFiledKey.size();
        int sumSize = fixSize + salarySize + orgSize;
        dataTypes = new DataType[sumSize];
        reportFiledKey = new String[sumSize];
        for (int i = 0; i < sumSize; i++) {
            if (i < orgSize) {
                reportFiledKey[i] = adminorgFiledKey.get(i);
                dataTypes[i] = DataType.StringType;
            } else if (i < orgSize + fixSize) {
                reportFiledKey[i] = FIX_FIELD[i - orgSize];// 固定字段的key名
                dataTypes[i] = DataType.StringType;
            } else {
                // Subtracting orgSize and fixSize gives the position in salaryItemList; in the
                // example above index 13 maps to the second item.
                reportFiledKey[i] = "A" + salaryItemList.get((i - orgSize) - fixSize);// 薪酬组成项目的FildKey名
                dataTypes[i] = DataType.BigDecimalType;
            }
        }
    }

    private DataSet buildDataSet() {
        long start = System.currentTimeMillis();

        // 1.查询组织数据
        DynamicObjectCollection orgDynamic = getOrgDataDy(isShowlowerFilter);
        // The ids of the selected org and the descendants kept by getOrgDataDy limit both the
        // structure query and the salary query.
        Long[] orgIds = getIdFromDynamic(orgDynamic);
        DataSet dataOrgSet = queryOrgDataSet(orgIds);

        // 2.查询取数原始数据
        DataSet rawDataSet = queryRawTbleSet(orgIds);
        // 本人的数据
        DataSet itemAmountDataSet = null;
        // 人数统计
        DataSet personNumSet = null;
        // 下级的数据
        DataSet lowerDataSet = null;
        // 临时变量
        DataSet tempDataSet = null;
        // 最终结果值
        DataSet resultDataSet = null;
        try {
            // With no matching salary rows an empty set with the full column layout is returned,
            // and the finally block still closes the raw set.
            if (rawDataSet.isEmpty()) {
                return createEmptyDataSet();
            }

            // 3.数据预处理，过滤非零项目
            if (!isShowNullFilter) {
                // Prunes the item lists to the items that still occur in the rows, so later pivots
                // and columns cover only those.
                rawDataSet = removeNullItem(rawDataSet);
            }

            // 4.获取组织数据
            itemAmountDataSet = getCalTableSet(rawDataSet);
            // The pivoted set holds adminorg, belongperiod, currency and one A<id> column per
            // item.
            List<String> orgFields = SalaryRptUtils.getSetFields(itemAmountDataSet);
            // 人数统计
            personNumSet = getPersonNum(rawDataSet);
            // Adds the person count for each department and month by matching on both keys.
            lowerDataSet = itemAmountDataSet.join(personNumSet).on(ADMINORG, ADMINORG).on(BELONGPERIOD, BELONGPERIOD)
                .select(orgFields.toArray(new String[0]), new String[] {PERSONNUM}).finish();
            orgFields.add(PERSONNUM);
            // Attaches each department's long number, which the roll-up and the final sort use.
            lowerDataSet = lowerDataSet.join(dataOrgSet).on(ADMINORG, ORGID)
                .select(orgFields.toArray(new String[0]), new String[] {"longnumber"}).finish();

            // 5.开始计算各行
            // 本人数据
            dataOrgSet = dataOrgSet.filter(" (len(longnumber) -  len(replace(longnumber, '!', ''))) < "
                + lastLevelFilter);
            // The filter just above keeps orgs whose long number has fewer '!' separators than
            // lastLevelFilter; for example 1!2!3 has two and stays when the last level is 3 or
            // more. With lower levels included each kept org gets the totals of itself and all its
            // descendants, otherwise only its own rows.
            if (isShowlowerFilter) {
                // 包含下级
                tempDataSet = addLowerDataSet(dataOrgSet, lowerDataSet, orgDynamic);
            } else {
                // 不含下级
                orgFields = SalaryRptUtils.getSetFields(lowerDataSet);
                // Adds the org identity fields so that they come from the structure side of the
                // join.
                orgFields.add(ORGID);
                orgFields.add(NAME);
                orgFields.add(NUMBER);
                // Left join by org id, so orgs without salary rows still appear, with empty item
                // values.
                tempDataSet = dataOrgSet.leftJoin(lowerDataSet).on(ORGID, ADMINORG).select(orgFields.toArray(
                    new String[0])).finish();
                tempDataSet = tempDataSet.removeFields(new String[] {CURRENCY});
                // The currency is replaced by the filter currency as a constant, so rows without
                // data still carry it.
                tempDataSet = tempDataSet.addField(String.valueOf(calCurrencyFilter), CURRENCY);
            }
            // 自动加上小计数据
            tempDataSet = addSumDataSet(tempDataSet);

            // 7.给数据集添加行级别信息
            resultDataSet = fillDataSet(tempDataSet, orgDynamic);

            long end = System.currentTimeMillis();
            logger.info("query(ms):" + (end - start));
        } finally {
            // Intermediate sets are closed whether the build succeeds, fails or returns early.
            rawDataSet.close();
            if (dataOrgSet != null) {
                dataOrgSet.close();
            }
            if (itemAmountDataSet != null) {
                itemAmountDataSet.close();
            }
            if (personNumSet != null) {
                personNumSet.close();
            }
            if (tempDataSet != null) {
                tempDataSet.close();
            }
        }
        return resultDataSet;
    }

    /**
     * calculateLowerData yields one total row per org long number and month; it is left-joined
     * back on longnumber = tempnumber, so an org with data in several months gets one row per
     * month.
     */
    private DataSet addLowerDataSet(DataSet dataOrgSet, DataSet lowerDataSet, DynamicObjectCollection orgDynamic) {
        DataSet lowerSumDataSet = calculateLowerData(lowerDataSet, orgDynamic);
        List<String> fields = SalaryRptUtils.getSetFields(dataOrgSet);
        fields.add(BELONGPERIOD);
        fields.add(PERSONNUM);
        lowerDataSet = dataOrgSet.leftJoin(lowerSumDataSet).on(LONGNUMBER, TEMPNUMBER).select(fields.toArray(new String[0]),
            salaryItemFieldList.toArray(new String[0])).finish();
        if (lowerSumDataSet != null) {
            lowerSumDataSet.close();
        }
        // The currency is added as a constant from the filter.
        return lowerDataSet.addField(String.valueOf(calCurrencyFilter), CURRENCY);
    }

    /**
     * 添加小计行
     *
     * @param tempDataSet
     * @return
     */
    private DataSet addSumDataSet(DataSet tempDataSet) {
        // 计算小计数据
        DataSet sumDataSet = calculateSumData(tempDataSet);
        // Subtotals are computed before issumrow is added, so detail rows carry "0" and subtotal
        // rows "1".
        tempDataSet = tempDataSet.addField("0", ISSUMROW);
        if (isShowlowerFilter) {
            // parent and level come from the structure set only in the roll-up path and are absent
            // from the sum set.
            tempDataSet = tempDataSet.removeFields(new String[] {"parent", "level"});
        }
        List<String> fields = SalaryRptUtils.getSetFields(sumDataSet);
        // Selecting in the sum set's field order lines up the columns for the union.
        tempDataSet = tempDataSet.select(fields.toArray(new String[0]));
        // 合并汇总行数据
        tempDataSet = tempDataSet.union(sumDataSet).orderBy(new String[] {LONGNUMBER, ISSUMROW});
        // Sorting on longnumber then issumrow puts each org's subtotal row right after its monthly
        // rows.
        return tempDataSet;
    }

    // 构造空的数据
    private DataSet createEmptyDataSet() {
        // Calls intitReportFileds so the empty result has the same columns as a filled one.
        Collection<Object[]> coll = new ArrayList<>();
        intitReportFileds();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(reportFiledKey, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(getClass().getName()).createDataSet(new Input[] {inputs});
    }

    /**
     * Loads one row per person, salary item and period from the calculation table, with fields
     * aliased to the names later steps use (adminorg, tempperiod, currency, salaryitem,
     * personnum).
     */
    private DataSet queryRawTbleSet(Long[] orgIds) {
        List<QFilter> list = new ArrayList<>();
        String selectStr =
            "department.id adminorg, belongperiod tempperiod, calcurrency currency, hsas_caltableentry.salaryitem salaryitem,"
                + " hsas_caltableentry.calamountvalue calamountvalue, hsas_caltableentry.numvalue numvalue, person.id personnum";
        // Restricts to the chosen items, the payroll org and the chosen departments, and for users
        // who are not superusers also to departments within their permission scope.
        QFilter filter = new QFilter("hsas_caltableentry.salaryitem.id", "in", salaryItemList);
        filter.and("org.id", "=", orgFilter);
        // 所选组织
        filter.and("department.id", "in", orgIds);
        // if(not superuser) 组织范围权限和人员范围权限取交集
        Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        if (!isSuperUser) {
            Set<Long> adminOrgIds =
                HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_monthdeptsalsumrpt");
            filter.and("adminorg.id", "in", adminOrgIds);
        }
        // 所选区间
        filter.and(BELONGPERIOD, ">=", startPeriodFilter);
        // The start bound is inclusive and the end bound exclusive.
        filter.and(BELONGPERIOD, "<", endPeriodFilter);

        // 所选人员范围
        if (!empGroupList.isEmpty()) {
            filter.and("salaryfilev.empgroup.id", "in", empGroupList);
        } else {
            // With no employee group chosen, the app's groups are used, narrowed for users who are
            // not superusers to the groups they hold permission for.
            List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
            if (!isSuperUser) {
                // 获取当前登陆用户的权限人员范围
                Set<Long> idsByPerson =
                    HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_monthdeptsalsumrpt");
                empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item)).collect(Collectors
                    .toList());
            }
            filter.and("salaryfilev.empgroup.id", "in", empGroupIds);
        }

        // 所选薪资组
        if (!payRollGroupList.isEmpty()) {
            filter.and("payrollgroup.id", "in", payRollGroupList);
        }

        // 所选劳动类型
        if (!laborrelTypeList.isEmpty()) {
            filter.and("laborreltype.id", "in", laborrelTypeList);
        }

        // 所选币别
        filter.and(CALCURRENCY + ".id", "=", calCurrencyFilter);

        // 非追补
        QFilter defaultFilter = new QFilter("calmainid", "=", 0L);
        // calmainid 0 selects rows that are not supplementary calculations.
        filter.and(defaultFilter);
        list.add(filter);

        // 处理公式取数
        String columns = buildCommFilters(commfilter);
        // Formula fields named in the common filter are added to the select so filterDataSet can
        // test them.
        selectStr = SWCStringUtils.isEmpty(columns) ? selectStr : selectStr + columns;

        DataSet dataCalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_CALTABLE,
            selectStr, list.toArray(new QFilter[0]), null);
        // The common filter is applied to the loaded DataSet, not passed to the query.
        if (commfilter != null) {
            dataCalSet = filterDataSet(dataCalSet);
        }
        // 是否显示空值，不显示空值时在此过滤
        if (!isShowNullFilter) {
            DataSet allDataSet = dataCalSet;
            // Drops rows whose amount and number add up to zero; the unfiltered set is closed once
            // the filtered copy exists.
            dataCalSet = dataCalSet.copy().filter(" calamountvalue + numvalue <> 0");
            allDataSet.close();
        }

        return dataCalSet;
    }

    private DataSet filterDataSet(DataSet dataSet) {
        String whereSql = commfilter.toString();
        whereSql = replaceFiled(whereSql);
        // A one-day range on 1800-01-01 becomes a null test. These patterns are regular
        // expressions, so the parentheses group instead of matching literally and '.' matches any
        // character. They must run before the to_char rewrites below, which change the field names
        // these patterns look for.
        whereSql =
            whereSql.replaceAll("(actualquitdate >= '1800-01-01 00:00:00' AND actualquitdate < '1800-01-02 00:00:00')",
                "actualquitdate = null");
        whereSql =
            whereSql.replaceAll("(entrydate >= '1800-01-01 00:00:00' AND entrydate < '1800-01-02 00:00:00')",
                "entrydate = null");
        whereSql =
            whereSql.replaceAll("(regulardate >= '1800-01-01 00:00:00' AND regulardate < '1800-01-02 00:00:00')",
                "regulardate = null");
        // Date fields are compared as formatted text.
        whereSql =
            whereSql.replaceAll("entrydate", "to_char(entrydate,'yyyy-MM-dd HH:mm:ss')");
        whereSql =
            whereSql.replaceAll("actualquitdate", "to_char(actualquitdate,'yyyy-MM-dd HH:mm:ss')");
        whereSql =
            whereSql.replaceAll("regulardate", "to_char(regulardate,'yyyy-MM-dd HH:mm:ss')");
        // Quoted true, false and null literals are unquoted so the filter sees them as values.
        whereSql = whereSql.replaceAll("'true'", "true");
        whereSql = whereSql.replaceAll("'false'", "false");
        whereSql = whereSql.replaceAll("'null'", "null");
        whereSql = whereSql.replaceAll("null ''", "null");
        dataSet = dataSet.filter(whereSql);
        return dataSet;
    }

    /**
     * Returns the formula fields named in the common filter as a comma-prefixed list to append to
     * the select; a filter on position.name yields ",position.name". Returns null when there is no
     * filter.
     */
    private String buildCommFilters(QFilter commfilter) {
        if ((commfilter == null) || SWCStringUtils.isEmpty(commfilter.toString())) {
            return null;
        }
        String sqlWhere = commfilter.toString();
        sqlWhere = replaceFiled(sqlWhere);
        StringBuilder sql = new StringBuilder();
        for (String filter : COMM_FILTERS) {
            if (sqlWhere.contains(filter)) {
                sql.append(',').append(filter);
            }
        }
        return sql.toString();
    }

    // 处理公式取数字段
    private String replaceFiled(String sqlWhere) {
        // Renames fields to the empposorgrelv paths that the query and COMM_FILTERS use.
        sqlWhere = sqlWhere.replaceAll("empposorgrel.isprimary", "empposorgrelv.isprimary");
        sqlWhere = sqlWhere.replaceAll("empposorgrel.postype.name", "empposorgrelv.postype.name");
        sqlWhere = sqlWhere.replaceAll("enterprise.name", "empposorgrelv.enterprise.name");
        return sqlWhere;
    }

    /**
     * Groups the rows by salary item and rebuilds salaryItemList and salaryItemFieldList to hold
     * only the items that occur, in group order and with the same index pairing; the rows
     * themselves are returned unchanged.
     */
    private DataSet removeNullItem(DataSet caltableDataSet) {
        DataSet resultDataSet = caltableDataSet.copy();
        GroupbyDataSet groupDataSet = resultDataSet.groupBy(new String[] {SALARYITEM});
        groupDataSet = groupDataSet.sum("calamountvalue");
        DataSet sumDataSet = groupDataSet.finish();
        List<String> fields = new ArrayList<>();
        List<Long> items = new ArrayList<>();
        // An item is kept only if its id is still in salaryItemList.
        for (Row row : sumDataSet) {
            Long salaryItem = row.getLong(SALARYITEM);
            for (int i = salaryItemList.size() - 1; i >= 0; i--) {
                Long itemField = salaryItemList.get(i);
                if (itemField.equals(salaryItem)) {
                    fields.add("A" + salaryItem);
                    salaryItemFieldList.remove("A" + salaryItem);
                    items.add(salaryItem);
                    break;
                }
            }
        }
        logger.info("薪酬项目字段：" + fields);
        logger.info("薪酬项目：" + items);
        salaryItemFieldList = fields;
        salaryItemList = items;

        return caltableDataSet;
    }

    /**
     * 填入行级之信息到数据集
     *
     * @param rawDataSet
     * @param orgDynamic
     * @return
     */
    private DataSet fillDataSet(DataSet rawDataSet, DynamicObjectCollection orgDynamic) {
        // Builds the final rows by hand: each source row becomes an Object[] in reportFiledKey
        // order, added to the collection the returned DataSet was created from.
        Map<String, Object> treeMap = new HashMap<>();
        String rootOrgName = null;
        Collection<Object[]> coll = new ArrayList<>();
        String sumStr =
            " " + ResManager.loadKDString("小计", "MonthlyDeptSalaryQueryRpt_1", "swc-hsas-report");
        intitReportFileds();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(reportFiledKey, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet resultDataSet = Algo.create(getClass().getName()).createDataSet(new Input[] {inputs});

        boolean isFirstRow = true;
        for (Row row : rawDataSet) {
            // Rows whose issumrow equals sumTypeSign are skipped.
            if (row.getString(ISSUMROW).equals(sumTypeSign)) {
                // 过滤掉合计行
                continue;
            }
            Object[] tempRow = new Object[reportFiledKey.length];
            coll.add(tempRow);
            String rowId = row.getString(ORGID);
            treeMap.clear();
            // Detail rows ("0") show the root org name in column 0 and ancestor names by level
            // after it; subtotal rows ("1") show the org name followed by the subtotal label.
            switch (row.getString(ISSUMROW)) {
                case "0":
                    // The name from the first detail row is reused in column 0 of every later
                    // detail row.
                    rootOrgName = (rootOrgName == null) ? row.getString(NAME) : rootOrgName;
                    tempRow[0] = rootOrgName;
                    getTreeNode(orgDynamic, rowId, treeMap);
                    // getTreeNode mapped org_<level> to names for the row's org and its ancestors;
                    // column i takes the key adminorgFiledKey[i], and levels without a name stay
                    // null.
                    for (int i = 1; i < adminorgFiledKey.size(); i++) {
                        tempRow[i] = treeMap.get(adminorgFiledKey.get(i));
                    }
                    break;
                case "1":
                    tempRow[0] = row.getString(NAME) + sumStr;
                    break;
                default:
                    break;
            }
            // 组织部分处理完毕,开始自定义字段的填值
            int i = adminorgFiledKey.size();
            int j = i + FIX_FIELD.length;
            for (; i < j; i++) {
                // Empty department numbers, as on subtotal rows, are shown as a single space.
                if (NUMBER.equals(reportFiledKey[i]) && SWCStringUtils.isEmpty(row.getString(reportFiledKey[i]))) {
                    tempRow[i] = " ";
                } else if (TITLEMSG.equals(reportFiledKey[i])) {
                    // Only the first row written carries the JSON title; later rows get null.
                    tempRow[i] = (!isFirstRow) ? null : buildTitleMsg();
                    isFirstRow = false;
                } else {
                    tempRow[i] = row.getString(reportFiledKey[i]);
                }
            }
            // 最后处理薪资项目的填值
            for (int k = adminorgFiledKey.size() + FIX_FIELD.length; k < reportFiledKey.length; k++) {
                // Null values stay null; other values are rounded per the item's settings.
                BigDecimal itemValue = row.getBigDecimal(reportFiledKey[k]);
                if (itemValue != null) {
                    DynamicObject itemDyna =
                        salaryItemDynaMap.get(reportFiledKey[k].substring(1, reportFiledKey[k].length()));
                    // 小数点位取薪酬项目的小数点位
                    int scale = 0;
                    // Amount-display items use the currency precision, other items their own
                    // scale.
                    if ("amount".equals(itemDyna.getString("datatype.showtype"))) {
                        scale = calCurrencyPrecision;
                    } else {
                        scale = itemDyna.getInt("dataprecision.scale");
                    }

                    // 进位方式
                    int round = 0;
                    // Without a rounding rule the mode stays 0, which is BigDecimal.ROUND_UP.
                    if (itemDyna.getString("dataround.number") != null) {
                        round = SalaryRptUtils.exchangeDataround(itemDyna.getString("dataround.number"));
                    }
                    itemValue = itemValue.setScale(scale, round);
                    tempRow[k] = itemValue;
                }
            }
        }
        rawDataSet.close();
        return resultDataSet;
    }

    // 第一行携带页面过滤信息
    private String buildTitleMsg() {
        // Produces a JSON array of the report name followed by label/value pairs for org, start
        // period and end period, with periods formatted as yyyy-MM.
        JSONArray json = new JSONArray();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        String[] orgName =
            {ResManager
                .loadKDString("制表组织", "MonthlyDeptSalaryQueryRpt_2", "swc-hsas-report"),
                exportOrgName};
        String[] startPeriod =
            {ResManager.loadKDString("开始期间", "SalaryDetailQueryRpt_4", "swc-hsas-report"),
                dateFormat.format(startPeriodFilter)};
        // Uses exportPeriodFilter because endPeriodFilter was shifted to the exclusive bound.
        String[] endPeriod =
            {ResManager.loadKDString("结束期间", "SalaryDetailQueryRpt_5", "swc-hsas-report"),
                dateFormat.format(exportPeriodFilter)};

        json.add(SalaryRptTypeEnum.MONTHDEPTSALSUM.getNmae().loadKDString());
        json.add(orgName);
        json.add(startPeriod);
        json.add(endPeriod);

        return json.toJSONString();
    }

    /**
     * 产生小计数据（依据部门）
     *
     * @param resultDataSet
     * @return
     */
    private DataSet calculateSumData(DataSet resultDataSet) {
        // Replaces period, person count and number with constants, so grouping on org, long number
        // and currency collapses all months into one row per org. Example: two monthly rows with
        // A7 of 100 and 50 give one row with A7 150, period '' and person count 0.
        List<String> fields = SalaryRptUtils.getSetFields(resultDataSet);
        String[] fieldsStr = fields.toArray(new String[0]);
        int i = 0;
        for (String field : fieldsStr) {
            switch (field) {
                case "belongperiod":
                    fieldsStr[i] = "'' belongperiod";
                    break;
                case "personnum":
                    fieldsStr[i] = "0 personnum";
                    break;
                case "number":
                    fieldsStr[i] = "'' number";
                    break;
                default:
                    break;
            }
            i++;
        }
        DataSet sumDataSet = resultDataSet.select(fieldsStr);

        GroupbyDataSet groupDataSet = sumDataSet.groupBy(new String[] {ORGID, NAME, LONGNUMBER, NUMBER, BELONGPERIOD,
            PERSONNUM, CURRENCY});
        for (String field : salaryItemFieldList) {
            groupDataSet.sum(field);
        }
        sumDataSet = groupDataSet.finish();
        sumDataSet = sumDataSet.addField("1", ISSUMROW);

        return sumDataSet;
    }

    /**
     * 计算某行下级的各项数据和
     *
     * @param dataCaltableSet 部门薪酬各项明细数据
     * @param dynamic 某行的部门信息（包含此行部门和其下所有部门）
     * @return
     */
    private DataSet calculateLowerData(DataSet dataCaltableSet, DynamicObjectCollection dynamic) {
        // For each org, tags the rows of that org and its descendants with its long number, sums
        // items and persons per tag and month, and unions the results. Example: for org 1!2, rows
        // with long number 1!2 or 1!2!5 are tagged 1!2, but 1!20 is not, because the pattern
        // requires the '!' separator.
        DataSet sumData = null;
        for (DynamicObject dyObject : dynamic) {
            String number = dyObject.getString(LONGNUMBER);
            DataSet temp = dataCaltableSet.addField(
                String.format("case when longnumber like '%s' or longnumber = '%s' then '%s' else null end", number
                    + "!%", number, number), TEMPNUMBER);
            temp = temp.filter(" tempnumber != null");
            GroupbyDataSet groupDataset = temp.groupBy(new String[] {TEMPNUMBER, BELONGPERIOD});
            for (String item : salaryItemFieldList) {
                groupDataset = groupDataset.sum(item);
            }
            // The person counts of the org and its descendants are added together.
            groupDataset = groupDataset.sum("personnum");
            temp = groupDataset.finish();
            sumData = (sumData == null) ? temp : temp.union(sumData);
        }
        if (sumData != null) {
            // Drops rows without a month.
            sumData = sumData.filter(" " + BELONGPERIOD + " is not null");
        }
        return sumData;
    }

    /**
     * The ids follow the collection's order, which is long number order.
     */
    private Long[] getIdFromDynamic(DynamicObjectCollection dynamic) {
        Long[] ids = new Long[dynamic.size()];
        int i = 0;
        for (DynamicObject dy : dynamic) {
            ids[i++] = dy.getLong("orgid");
        }
        return ids;
    }

    /**
     * 根据是否展示下级查询组织数据
     *
     * @param isIncludeLower
     */
    private DynamicObjectCollection getOrgDataDy(boolean isIncludeLower) {
        // Selects enabled descendants of the chosen org by long number prefix, plus the chosen org
        // itself, ordered by long number.
        QFilter filter = new QFilter(LONGNUMBER, "like", adminOrgNumberFilter + "!%");
        filter.and("adminOrg.enable", "=", "1");
        filter.or("adminOrg.id", "=", adminOrgFilter);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(ENTITY_ADMINSTRUCT);
        DynamicObjectCollection dyobjColl =
            serviceHelper.queryColl("adminorg orgid, adminOrg.parent parent, longnumber, level level,"
                + " adminOrg.number number, adminOrg.name name", new QFilter[] {filter}, LONGNUMBER);

        // Without lower levels, orgs deeper than the last level are removed here.
        if (!isIncludeLower) {
            removeLagerOrg(dyobjColl, lastLevelFilter);
        }
        // 重新计算组织层级
        resetLeve(dyobjColl);
        return dyobjColl;
    }

    /*
     * 将长编码转换为等级
     * @param dyobjColl
     */
    private void resetLeve(DynamicObjectCollection dyobjColl) {
        // Index 0 keeps the level returned by the query; every other row gets the level parsed
        // from its long number.
        for (int i = dyobjColl.size() - 1; i > 0; i--) {
            DynamicObject dyobj = dyobjColl.get(i);
            int level = SalaryRptUtils.parseLongNumberToLevel(dyobj.getString(LONGNUMBER));
            dyobj.set(LEVEL, level);
        }
    }

    /*
     * 删除组织中大于配置的级次
     * @param dyobjColl
     */
    private void removeLagerOrg(DynamicObjectCollection dyobjColl, int lastLevel) {
        for (int i = dyobjColl.size() - 1; i > 0; i--) {// 由于行政组织是按编码排好序的，从后往前筛选删除操作效率更好。并且去除第一个根节点
            DynamicObject dyobj = dyobjColl.get(i);
            int level = SalaryRptUtils.parseLongNumberToLevel(dyobj.getString(LONGNUMBER));
            if (lastLevel < level) {
                dyobjColl.remove(i);
            }
        }
    }

    /**
     * Walks from the org up through parent ids, recording each found org's name under org_<level>;
     * it stops at an empty id or an id not in the collection, so the map covers the chain up to
     * the highest listed ancestor.
     */
    private void getTreeNode(DynamicObjectCollection dynamic, String id, Map<String, Object> map) {
        if ((id == null) || (id.length() == 0)) {
            return;
        }
        for (DynamicObject row : dynamic) {
            if (!id.equals(row.getString(ORGID))) {
                continue;
            }
            int level = row.getInt(LEVEL);
            String name = row.getString(NAME);
            String parent = row.getString("parent");
            map.put("org_" + level, name);
            getTreeNode(dynamic, parent, map);
            break;
        }
    }

    /**
     * 获取某个工资条中的各项值(每个组织的每条数据)
     *
     * @param rawDataSet
     * @return
     */
    private DataSet getCalTableSet(DataSet rawDataSet) {
        // Adds one column per item holding the row's value only when the row's item matches,
        // otherwise 0. Example: a row for item 7 with calamountvalue 100 gets A7 = 100 and 0 in
        // every other A column.
        DataSet dataCalSet = rawDataSet.copy();
        int i = 0;
        // i steps through salaryItemFieldList alongside salaryItemList, so both must share order
        // and length.
        for (Long itemId : salaryItemList) {
            DynamicObject item = salaryItemDynaMap.get(String.valueOf(itemId));
            if ("amount".equals(item.getString("datatype.showtype"))) {
                dataCalSet = dataCalSet.addField(
                    String.format("case when SALARYITEM=%s then calamountvalue else 0 end", itemId),
                    salaryItemFieldList.get(i++));
            } else {
                dataCalSet = dataCalSet.addField(
                    String.format("case when SALARYITEM=%s then numvalue else 0 end", itemId),
                    salaryItemFieldList.get(i++));
            }
        }

        // 因按周期分组人数，所以日期缩减到月份
        dataCalSet = dataCalSet.addField(String.format("to_char(%s, 'yyyy-MM')", "tempperiod"), BELONGPERIOD);

        // Summing per department, month and currency gives one row per department and month with
        // each item's total.
        GroupbyDataSet groupByDs =
            dataCalSet.groupBy(new String[] {ADMINORG, BELONGPERIOD, CURRENCY});
        for (String field : salaryItemFieldList) {
            groupByDs = groupByDs.sum(field);
        }
        dataCalSet = groupByDs.finish();
        return dataCalSet;
    }

    /**
     * Counts distinct persons per department and month among rows with a nonzero amount plus
     * number. The first grouping collapses a person's several item rows into one and the second
     * counts them, so a person with three items in one month counts as 1.
     */
    private DataSet getPersonNum(DataSet rawDataSet) {
        // 只统计金额不为0的人数
        DataSet dataCalSet = rawDataSet.copy().filter(" calamountvalue + numvalue <> 0");
        // 因按周期分组人数，所以日期缩减到月份
        dataCalSet = dataCalSet.addField(String.format("to_char(%s, 'yyyy-MM')", "tempperiod"), BELONGPERIOD);

        dataCalSet = dataCalSet.groupBy(new String[] {ADMINORG, PERSONNUM, BELONGPERIOD}).finish();
        dataCalSet = dataCalSet.groupBy(new String[] {ADMINORG, BELONGPERIOD}).count(PERSONNUM).finish();

        return dataCalSet;
    }

    /**
     * Structure rows for the same org ids as a DataSet, joined to the totals in buildDataSet.
     */
    private DataSet queryOrgDataSet(Long[] orgIds) {
        QFilter filter = new QFilter("adminorg.id", "in", orgIds);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_ADMINSTRUCT,
                "adminorg.id orgid, adminorg.name name, parent, longnumber, level level,"
                    + " adminOrg.number number", new QFilter[] {filter}, LONGNUMBER);
    }

    /**
     * Builds headers from the lists filled during the last query: org level columns, the visible
     * fixed fields, then the salary items grouped by type.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> reportColumns = super.getColumns(columns);
        addOrgColumns(reportColumns);
        addFixColumns(reportColumns);
        addSalaryItemColumns(reportColumns);
        return reportColumns;
    }

    private void addOrgColumns(List<AbstractReportColumn> reportColumns) {
        for (int i = 0; i < adminorgFiledKey.size(); i++) {
            String key = adminorgFiledKey.get(i);
            ReportColumn column = createColumn(new LocaleString(adminOrgMap.get(key)), "200px", key,
                "text");
            reportColumns.add(column);
        }
    }

    /**
     * The currency column is hidden and bound to bd_currency; amount columns take their currency
     * from it.
     */
    private void addFixColumns(List<AbstractReportColumn> reportColumns) {
        ReportColumn currencyColumn =
            createColumn(SalaryRptHelper.getCurrencyLocal(), "120px", CURRENCY, "currency");
        currencyColumn.setEntityId("bd_currency");
        currencyColumn.setHide(true);
        reportColumns.add(currencyColumn);

        reportColumns.add(createColumn(SalaryRptHelper.getDeptNumberLocal(), "120px", NUMBER, "text"));

        reportColumns.add(createColumn(SalaryRptHelper.getPeriodLocal(), "100px", BELONGPERIOD, "text"));
        reportColumns
            .add(createColumn(SalaryRptHelper.getPeopleCountLocal(), "120px", PERSONNUM, "integer"));
    }

    /**
     * Creates one column group per distinct item type name at that type's first item. Amount items
     * use the amount type with the currency precision, others the decimal type with their own
     * scale.
     */
    private void addSalaryItemColumns(List<AbstractReportColumn> reportColumns) {
        ReportColumn column;
        ReportColumnGroup group = null;
        Map<String, ReportColumnGroup> salaryTypeNameMap = new HashMap<>();
        for (int i = 0; i < salaryItemList.size(); i++) {
            String id = String.valueOf(salaryItemList.get(i));
            DynamicObject dynaItem = salaryItemDynaMap.get(id);
            int scale = calCurrencyPrecision;
            String salaryTypeName = dynaItem.getString("salaryitemtype.name");
            group = salaryTypeNameMap.get(salaryTypeName);
            if (group == null) {
                group = new ReportColumnGroup();
                group.setCaption(new LocaleString(salaryTypeName));
                reportColumns.add(group);
                salaryTypeNameMap.put(salaryTypeName, group);
            }
            String fieldType = "amount";
            if (!"amount".equals(dynaItem.getString("datatype.showtype"))) {
                fieldType = "decimal";
                scale = dynaItem.getInt("dataprecision.scale");
            }
            column = createColumn(new LocaleString(salaryItemNameMap.get(id)), "130px",
                salaryItemFieldList.get(i), fieldType);
            // Amount formatting reads the currency from each row's currency field.
            column.setCurrencyField(CURRENCY);
            column.setHideSingleColumnRow(false);
            column.setZeroShow(true);
            column.setScale(scale);
            group.getChildren().add(column);
        }
    }

    private ReportColumn createColumn(LocaleString caption, String width, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        column.setWidth(new LocaleString(width));
        return column;
    }
}
