/*
 * Builds a salary detail report from calculation table entries. Filter values are read into
 * instance fields, and the matching rows are pivoted into one row per person, salary file, payroll
 * group, month and calculation task, with one amount column per selected salary item. Optional
 * subtotal rows per person and an optional grand total row are added, and every amount is rounded
 * to its item's own precision. Row arrays are built in advance in reportShowMap under joined key
 * strings, and fillDataSet then fills them while it walks the sorted query result. getColumns
 * builds the salary item columns from the same item lists that handleFilter fills, and
 * reportFiledKey must be set before any row array is created.
 */
package kd.swc.hsas.report.web;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsas.report.common.SalaryRptUtils;
import kd.swc.hsas.report.helper.SalaryRptHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCCommonFilterUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The instance fields carry state from step to step: query fills the filter fields, and the later
 * steps read them together with reportFiledKey and reportShowMap. The lists and maps are only ever
 * added to here, so they hold the values from every handleFilter call made on this instance.
 */
public class SalaryDetailQueryRpt extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(MonthDeptSalarySumQueryRpt.class);

    private static final String ENTITY_CALTABLE = "hsas_caltable";
    private static final String ISSUMROW = "issumrow";
    private static final String CURRENCY = "currency";
    private static final String BELONGPERIOD = "belongperiod";
    private static final String PERSONFIELD = "personfield";
    private static final String PERSONNAME = "personname";
    private static final String PERSONNUM = "personnum";
    private static final String NAME = "name";
    private static final String ORG = "org";
    private static final String STARTPERIOD = "startperiod";
    private static final String ENDPERIOD = "endperiod";
    private static final String ADMINORG = "muladminorg";
    private static final String EMPGROUP = "empgroup";
    private static final String PAYROLLGROUP = "payrollgroups";
    private static final String SALARYFILENUMBER = "salaryfilenumber";
    private static final String CREDENTIALSNUMBER = "credentialsnumber";

    private static final String LABORRELTYPE = "laborreltype";
    private static final String CALCURRENCY = "calcurrency";
    private static final String SALARYITEM = "salaryitem";
    private static final String ENTERPRISE = "enterprise.name";
    private static final String TITLEMSG = "titlemsg";
    private static final String CALAMOUNTVALUE = "calamountvalue";
    private static final String ENTRYDATE = "empposorgrel.entrydate";
    private static final String QUITDATE = "empposorgrel.quitdate";
    private static final String CALTASKNAME = "caltaskname";

    /**
     * Suffix added to the person name on subtotal rows; the leading space keeps it apart from the
     * name.
     */
    private static final String SUMSTR = " " + ResManager.loadKDString("小计", "MonthlyDeptSalaryQueryRpt_1", "swc-hsas-report");

    /**
     * Fixed leading columns of every row array, in this order. Item columns start at index
     * FIX_FIELD.length, and TITLEMSG must stay last because fillDataSet writes the title into
     * index FIX_FIELD.length - 1.
     */
    private static String[] FIX_FIELD = new String[] { PERSONNAME, PERSONNUM, SALARYFILENUMBER, CREDENTIALSNUMBER, PAYROLLGROUP, BELONGPERIOD, CURRENCY, CALTASKNAME, TITLEMSG };
    /**
     * Field names looked for in the common filter text. Each one found is added to the select list
     * so that the rewritten filter expression in queryRawTbleSet can refer to it.
     */
    private static String[] COMM_FILTERS = new String[] { ENTERPRISE, "position.name", "empposorgrel.isprimary", "empposorgrel.postype.name", ENTRYDATE, QUITDATE,
        "laborrelstatus.name", "salaryfile.number", "paysubject.name", "adminorg.name", "caltask.number", "caltask.name", "calstate" };

    private Date startPeriodFilter;
    private Date endPeriodFilter;
    /**
     * The end period as the user picked it, left unshifted for titles and the period label, while
     * endPeriodFilter becomes the exclusive first day of the next month.
     */
    private Date exportPeriodFilter;
    /**
     * Currency id the query is limited to; it is also written into the currency column of the
     * total row.
     */
    private long calCurrencyFilter;
    private String[] personFilters;

    private List<Long> orgList = new ArrayList<Long>();
    private List<Long> adminOrgList = new ArrayList<Long>();
    private List<Long> empGroupList = new ArrayList<Long>();
    private List<Long> payRollGroupList = new ArrayList<Long>();
    private List<Long> laborrelTypeList = new ArrayList<Long>();
    private List<Long> salaryItemList = new ArrayList<Long>();
    /**
     * Salary item ids with an "A" prefix, in the same order as salaryItemList, so that a numeric
     * id becomes a field key such as A101.
     */
    private List<String> salaryItemFieldList = new ArrayList<String>();
    /**
     * Item records keyed by the id text without the prefix; they supply the scale, the rounding
     * mode and the item type name.
     */
    private Map<String, DynamicObject> salaryItemDynaMap = new HashMap<String, DynamicObject>();
    private Map<String, String> salaryItemNameMap = new HashMap<String, String>();

    /**
     * Row arrays keyed by person number, file number, payroll group and period. Detail keys also
     * carry the calculation task name and subtotal keys do not, so both kinds can sit in the map
     * side by side.
     */
    private Map<String, Object[]> reportShowMap = new HashMap<String, Object[]>();

    private boolean isShowTotal = true;

    /**
     * Column keys of every output row: FIX_FIELD, then one "A"+id per salary item. dataTypes has
     * the same length.
     */
    private String[] reportFiledKey;
    private DataType[] dataTypes;
    private QFilter commfilter;

    /**
     * Value of the sumtypesign filter. "1" leaves out subtotal rows, and fillDataSet skips every
     * row whose issumrow flag equals this value.
     */
    private String sumTypeSign;

    private String personFieldStr;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        // Filters must be parsed first because buildDataSet reads every field that handleFilter
        // sets.
        handleFilter(queryParam.getFilter());
        return buildDataSet();
    }

    private void handleFilter(FilterInfo filterInfo) {
        startPeriodFilter = filterInfo.getDate(STARTPERIOD);
        endPeriodFilter = filterInfo.getDate(ENDPERIOD);
        calCurrencyFilter = filterInfo.getLong(CALCURRENCY);
        commfilter = filterInfo.getCommFilter().get(ENTITY_CALTABLE);
        // 期间范围：起始月首日（含）到结束月次月首日（不含）
        startPeriodFilter = SalaryRptUtils.getMonthFirstDay(startPeriodFilter, 0);
        endPeriodFilter = SalaryRptUtils.getMonthFirstDay(endPeriodFilter, 1);

        sumTypeSign = filterInfo.getString("sumtypesign");
        isShowTotal = filterInfo.getBoolean("isshowtotal");

        personFieldStr = filterInfo.getString(PERSONFIELD);
        // Each part separated by ';' becomes one fuzzy match term in queryPersonId, so "abc;123"
        // gives two terms. An empty string leaves personFilters null, and then no person condition
        // is applied.
        personFilters = SWCStringUtils.isNotEmpty(personFieldStr) ? personFieldStr.split(";") : null;

        setListFilter(filterInfo, orgList, ORG);
        setListFilter(filterInfo, adminOrgList, ADMINORG);
        setListFilter(filterInfo, empGroupList, EMPGROUP);
        setListFilter(filterInfo, payRollGroupList, "payrollgroup");
        setListFilter(filterInfo, laborrelTypeList, LABORRELTYPE);
        // The salary item filter goes through the overload, which keeps only amount-type items
        // and, when nothing is selected, uses every amount-type item.
        setListFilter(filterInfo, SALARYITEM);
        initExportParam(filterInfo);
    }

    // 初始化导出用的参数
    private void initExportParam(FilterInfo filterInfo) {
        // The raw end date is kept apart because endPeriodFilter has already been moved to the
        // first day of the following month.
        exportPeriodFilter = filterInfo.getDate(ENDPERIOD);
    }

    private DataSet buildDataSet() {
        Instant s1 = Instant.now();
        List<Long> personList = queryPersonId();
        // A person filter that matched nobody must give an empty report. Without this return the
        // list would be empty, the person condition would be dropped and every person would be
        // returned.
        if (personFilters != null && personList.isEmpty()) {
            return createEmptyDataSet();
        }
        // reportFiledKey has to exist before fillReportShowMap sizes its row arrays.
        intitReportFileds();
        Instant s2 = Instant.now();
        //查询原始数据
        DataSet rawSet = queryRawTbleSet(personList);
        // Detail row arrays are created before the aggregations so that fillDataSet can find them
        // by key.
        fillReportShowMap(rawSet);
        Instant s3 = Instant.now();
        // Both totals are null when isShowTotal is false; buildTotalRow then also returns null.
        DataSet totalValueSet = calTotalValue(rawSet);
        Instant s4 = Instant.now();
        DataSet totalPersonSet = calTotalPerson(rawSet);
        Instant s5 = Instant.now();
        DataSet sumDataSet = sumDataSet(rawSet);
        Instant s7 = Instant.now();
        Object[] totalRow = buildTotalRow(totalValueSet, totalPersonSet);
        Instant s8 = Instant.now();
        sumDataSet = fillDataSet(sumDataSet, totalRow);
        Instant s9 = Instant.now();
        logger.info(String.format("--------queryFixedColumnTableSet: %d", Duration.between(s1, s2).toMillis()));
        logger.info(String.format("--------fixedColumnDataSetJoin: %d", Duration.between(s2, s3).toMillis()));
        logger.info(String.format("--------calTotalValue: %d", Duration.between(s3, s4).toMillis()));
        logger.info(String.format("--------calTotalPerson: %d", Duration.between(s4, s5).toMillis()));
        logger.info(String.format("--------sumDataSet: %d", Duration.between(s5, s7).toMillis()));
        logger.info(String.format("--------buildTotalRow: %d", Duration.between(s7, s8).toMillis()));
        logger.info(String.format("--------fillDataSet: %d", Duration.between(s8, s9).toMillis()));
        logger.info(String.format("--------query: %d", Duration.between(s1, s9).toMillis()));
        return sumDataSet;
    }

    private DataSet queryRawTbleSet(List<Long> personList) {
        List<QFilter> list = new ArrayList<QFilter>();
        // The aliases match the constants used later as column names. belongperiod is read as
        // tempperiod so that a yyyy-MM text column can be added later under the belongperiod name.
        String selectStr = "person.name personname, person.empnumber personnum, salaryfile.number salaryfilenumber, credentialsnumber, "
            + "payrollgroup.name payrollgroups, department.id adminorg, belongperiod tempperiod, calcurrency currency, "
            + "hsas_caltableentry.salaryitem salaryitem, hsas_caltableentry.calamountvalue calamountvalue, caltask.name caltaskname";

        QFilter filter = new QFilter("hsas_caltableentry.salaryitem.id", "in", salaryItemList);
        // Only entries of amount-type items are read, which matches the item list because that
        // list holds amount items only.
        filter.and("hsas_caltableentry.salaryitem.datatype.storagetype", "=", "amount");

        filter.and(BELONGPERIOD, ">=", startPeriodFilter);
        filter.and(BELONGPERIOD, "<", endPeriodFilter);

        if (orgList.isEmpty() == false) {
            filter.and("org.id", "in", orgList);
        }
        // 如果人员里面有筛选，则要过滤人员的范围
        if (personList.isEmpty() == false) {
            filter.and("person.id", "in", personList);
        }
        // Without an explicit choice of administrative organizations, the rows are limited to the
        // ids from the permission helper. If that list is null or empty, no department condition
        // is added at all.
        if (adminOrgList.isEmpty() == false) {
            filter.and("department.id", "in", adminOrgList);
        } else {
            List<Long> adminOrgIds = SWCCommonFilterUtils.getAdminOrgPermIdList();
            logger.info("行政组织ID集合：" + adminOrgIds);
            if (adminOrgIds != null && !adminOrgIds.isEmpty()) {
                filter.and("department.id", "in", SWCCommonFilterUtils.getAdminOrgPermIdList());
            }
        }
        if (empGroupList.isEmpty() == false) {
            filter.and("empgroup.id", "in", empGroupList);
        }
        if (payRollGroupList.isEmpty() == false) {
            filter.and("payrollgroup.id", "in", payRollGroupList);
        }
        if (laborrelTypeList.isEmpty() == false) {
            filter.and("laborreltype.id", "in", laborrelTypeList);
        }
        // The currency condition is always added, with whatever getLong returned for the currency
        // filter.
        filter.and("calcurrency.id", "=", calCurrencyFilter);
        list.add(filter);
        String columns = buildCommFilters(commfilter);
        // buildCommFilters returns null or a column list that starts with a comma, such as
        // ",position.name,calstate", and that list is appended to the select clause.
        selectStr = !SWCStringUtils.isEmpty(columns) ? selectStr + columns : selectStr;
        DataSet dataCalSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_CALTABLE, selectStr, list.toArray(new QFilter[0]),
            "person.name, person.empnumber, salaryfile.number");
        // 过滤薪酬项目值等于0的数据行
        String filterZero = "calamountvalue <> 0";
        // The common filter is applied in memory to the query result. Its text is rewritten to the
        // selected column names: enterprise.name becomes empposorgrel.enterprise.name, date
        // columns are compared as yyyy-MM-dd HH:mm:ss text, and quoted 'true' or 'false' become
        // boolean literals. The result is then joined with AND to the non-zero condition.
        if (commfilter != null) {
            String whereSql = commfilter.toString();
            whereSql = whereSql.replaceAll("enterprise.name", "empposorgrel.enterprise.name");
            whereSql = whereSql.replaceAll("empposorgrel.entrydate", "to_char(empposorgrel.entrydate,'yyyy-MM-dd HH:mm:ss')");
            whereSql = whereSql.replaceAll("empposorgrel.quitdate", "to_char(empposorgrel.quitdate,'yyyy-MM-dd HH:mm:ss')");
            whereSql = whereSql.replaceAll("'true'", "true");
            whereSql = whereSql.replaceAll("'false'", "false");
            filterZero = "(" + whereSql + ")and " + filterZero;
        }
        dataCalSet = dataCalSet.filter(filterZero);
        return dataCalSet;
    }

    private void fillReportShowMap(DataSet rawDataSet) {
        DataSet copyFixedColumnSet = rawDataSet.copy();
        // The copy leaves rawSet available for the totals and for sumDataSet. The period is
        // formatted as yyyy-MM so that all rows of one month share a key.
        copyFixedColumnSet = copyFixedColumnSet.addField(String.format("to_char(%s, 'yyyy-MM')", "tempperiod"), BELONGPERIOD);
        StringBuilder keyBuilder = new StringBuilder();
        while (copyFixedColumnSet.hasNext()) {
            Row row = copyFixedColumnSet.next();
            keyBuilder.setLength(0);
            // Detail key such as "1001_SF01_GroupA_<month>_TaskA". Every salary item of the same
            // person, file, group, month and task shares one array.
            keyBuilder.append(row.getString(PERSONNUM)).append('_').append(row.getString(SALARYFILENUMBER)).append('_')
                .append(row.getString(PAYROLLGROUP)).append('_').append(row.getString(BELONGPERIOD))
                .append('_').append(row.getString(CALTASKNAME));

            Object[] tempRow = reportShowMap.get(keyBuilder.toString());
            // Only the first row of a key builds the array. Its fixed columns come from that row,
            // TITLEMSG stays null, and the item columns stay null until fillDataSet adds the
            // amounts.
            if (tempRow == null) {
                tempRow = new Object[reportFiledKey.length];
                int len = FIX_FIELD.length;
                for (int i = 0; i < len; i++) {
                    if (TITLEMSG.equals(reportFiledKey[i])) {
                        tempRow[i] = null;
                    } else {
                        tempRow[i] = row.getString(reportFiledKey[i]);
                    }
                }
                reportShowMap.put(keyBuilder.toString(), tempRow);
            }
        }
        copyFixedColumnSet.close();
    }

    private DataSet createEmptyDataSet() {
        Collection<Object[]> coll = new ArrayList<Object[]>();
        // The field layout is built here as well, because this path returns before buildDataSet
        // builds it.
        intitReportFileds();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(reportFiledKey, dataTypes);

        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });
    }

    private Object[] buildTotalRow(DataSet totalValueSet, DataSet totalPersonSet) {
        if (isShowTotal == false) {
            return null;
        }
        Object[] totalRow = new Object[reportFiledKey.length];
        Map<String, BigDecimal> valueMap = new HashMap<String, BigDecimal>(16);
        // Index 0, the person name column, holds the total label; index 1, the person number
        // column, receives the person count below.
        totalRow[0] = ResManager.loadKDString("总计", "SalaryDetailQueryRpt_1", "swc-hsas-report");
        String personStr = ResManager.loadKDString("人次", "SalaryDetailQueryRpt_2", "swc-hsas-report");
        for (Row row : totalValueSet) {
            // Keys are 'A' plus the item id so that they match the entries of reportFiledKey.
            String item = 'A' + row.getString(SALARYITEM);
            BigDecimal value = row.getBigDecimal(CALAMOUNTVALUE);
            valueMap.put(item, value);
        }
        for (Row row : totalPersonSet) {
            // Grouping with no fields leaves a single row, so this body runs once. A count of 3,
            // for example, becomes "3" followed by the localized person-times word.
            totalRow[1] = row.getBigDecimal("count") + personStr;
        }
        totalValueSet.close();
        totalPersonSet.close();
        // Among the fixed columns only currency, period and title are overwritten: currency with
        // the filter id, period with a blank and title with the JSON title message.
        for (int i = 0; i < FIX_FIELD.length; i++) {
            switch (reportFiledKey[i]) {
                case CURRENCY:
                    totalRow[i] = calCurrencyFilter;
                    break;
                case BELONGPERIOD:
                    totalRow[i] = " ";
                    break;
                case TITLEMSG:
                    totalRow[i] = buildTitleMsg();
                    break;
                default:
                    break;
            }

        }
        for (int i = FIX_FIELD.length; i < reportFiledKey.length; i++) {
            BigDecimal itemValue = valueMap.get(reportFiledKey[i]);
            // Items without any rows stay null; the others are rounded with that item's own
            // settings.
            totalRow[i] = resetItemScale(itemValue, reportFiledKey[i]);
        }
        return totalRow;
    }

    private BigDecimal resetItemScale(BigDecimal itemValue, String itemFieldKey) {
        if (itemValue == null) {
            return null;
        }
        // Removes the leading 'A' to get the id, so "A101" gives "101". Every key in
        // reportFiledKey past the fixed columns comes from an item that initSalaryItemData also
        // put into salaryItemDynaMap.
        DynamicObject itemDyna = salaryItemDynaMap.get(itemFieldKey.substring(1, itemFieldKey.length()));
        int scale = itemDyna.getInt("dataprecision.scale");
        int round = SalaryRptUtils.exchangeDataround(itemDyna.getString("dataround.number"));
        // With a scale of 2 and a mode that rounds half up, 12.345 becomes 12.35.
        itemValue = itemValue.setScale(scale, round);
        return itemValue;
    }

    private DataSet calTotalValue(DataSet rawSet) {
        if (isShowTotal == false) {
            return null;
        }
        // One row per salary item, holding the sum of the amounts over all persons and periods in
        // the result.
        GroupbyDataSet groupDataSet = rawSet.copy().groupBy(new String[] { SALARYITEM });
        groupDataSet.sum(CALAMOUNTVALUE);
        return groupDataSet.finish();
    }

    private DataSet calTotalPerson(DataSet rawSet) {
        if (isShowTotal == false) {
            return null;
        }
        // Grouping by salary file number leaves one row per distinct file, and the second
        // grouping, which has no fields, counts those rows. The total therefore counts salary
        // files, not raw rows: rows for files F1, F1 and F2 give 2.
        GroupbyDataSet groupDataSet = rawSet.copy().groupBy(new String[] { SALARYFILENUMBER });
        DataSet sumDataSet = groupDataSet.finish();
        groupDataSet = sumDataSet.groupBy();
        groupDataSet.count();
        sumDataSet = groupDataSet.finish();
        return sumDataSet;
    }

    // 返回list有两种情况：list.empty == false ：说明有过滤条件，此时集合按照过滤条件查询可查的人员ID集合
    // list.empty == true ：说明没有过滤条件，或者有过滤条件，但是查询结果为 空
    private List<Long> queryPersonId() {
        List<Long> list = new ArrayList<Long>();
        QFilter filter = null;
        if (personFilters == null) {
            return list;
        }
        // Each term is matched against both the number and the name with like %term%, and all
        // conditions are joined with OR. So "abc;123" gives four OR conditions, and a person who
        // matches any one of them is returned.
        for (int i = 0; i < personFilters.length; i++) {
            String filterStr = '%' + personFilters[i] + '%';
            if (filter == null) {
                filter = new QFilter("empnumber", "like", filterStr);
                filter.or(NAME, "like", filterStr);
            } else {
                filter.or("empnumber", "like", filterStr);
                filter.or(NAME, "like", filterStr);
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        DynamicObjectCollection dyobjColl = serviceHelper.queryColl("id, name, number", new QFilter[] { filter }, null);
        for (DynamicObject dyobj : dyobjColl) {
            list.add(dyobj.getLong("id"));
        }
        return list;
    }

    private String buildCommFilters(QFilter commfilter) {
        if (commfilter == null || SWCStringUtils.isEmpty(commfilter.toString())) {
            return null;
        }
        String sqlWhere = commfilter.toString();
        StringBuilder sql = new StringBuilder();
        // Uses a substring test on the filter text. Each field found is added once, in
        // COMM_FILTERS order, and enterprise.name is selected under its full path so that the
        // rewritten filter can resolve it.
        for (String field : COMM_FILTERS) {
            if (sqlWhere.contains(field)) {
                switch (field) {
                    case ENTERPRISE:
                        field = "empposorgrel.enterprise.name";
                        break;
                    default:
                        break;
                }
                sql.append(',').append(field);
            }
        }
        return sql.toString();
    }

    // 根据过滤器合计行分类处理
    private DataSet sumDataSet(DataSet resultDataSet) {
        resultDataSet = resultDataSet.addField(String.format("to_char(%s, 'yyyy-MM')", "tempperiod"), BELONGPERIOD);
        List<String> fields = SalaryRptUtils.getSetFields(resultDataSet);
        String[] fieldsStr = fields.toArray(new String[0]);

        // Period label: a single yyyy-MM value when start and end fall in the same month,
        // otherwise start~end.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        StringBuilder builder = new StringBuilder();
        builder.append(dateFormat.format(startPeriodFilter));
        if (!dateFormat.format(startPeriodFilter).equals(dateFormat.format(exportPeriodFilter))) {
            builder.append('~').append(dateFormat.format(exportPeriodFilter));
        }
        int i = 0;
        // Builds the select list for the subtotal rows. File number and payroll group become empty
        // text, credentials becomes one space, and belongperiod becomes the period label. The
        // grouping below therefore merges all of a person's files, groups and months.
        for (String field : fieldsStr) {
            switch (field) {
                case SALARYFILENUMBER:
                    fieldsStr[i] = "'' " + SALARYFILENUMBER;
                    break;
                case CREDENTIALSNUMBER:
                    fieldsStr[i] = "' ' " + CREDENTIALSNUMBER;
                    break;
                case PAYROLLGROUP:
                    fieldsStr[i] = "'' " + PAYROLLGROUP;
                    break;
                case BELONGPERIOD:
                    // builder.append changes the label builder and returns it, so the expression
                    // becomes the quoted period label aliased as belongperiod.
                    fieldsStr[i] = "'" + builder.append("' " + BELONGPERIOD);
                    break;
                default:
                    break;
            }
            i++;
        }

        // With sign "1" only detail rows flagged "0" are produced, and no subtotal entries are
        // added to reportShowMap.
        if ("1".equals(sumTypeSign)) {
            resultDataSet = resultDataSet.addField("0", ISSUMROW);
            resultDataSet = resultDataSet.orderBy(new String[] { PERSONNUM, PERSONNAME, ISSUMROW, SALARYFILENUMBER, BELONGPERIOD, SALARYITEM });
        } else {
            DataSet sumDataSet = resultDataSet.copy().select(fieldsStr);
            GroupbyDataSet groupDataSet =
                sumDataSet.groupBy(
                    new String[] { PERSONNAME, PERSONNUM, SALARYFILENUMBER, CREDENTIALSNUMBER, PAYROLLGROUP, BELONGPERIOD, "currency", SALARYITEM, CALTASKNAME });
            groupDataSet.sum(CALAMOUNTVALUE);
            sumDataSet = groupDataSet.finish();
            // Subtotal rows are flagged "1". Within one person they sort after the detail rows
            // flagged "0", because ISSUMROW comes right after the person fields in the ordering.
            sumDataSet = sumDataSet.addField("1", ISSUMROW);

            resultDataSet = resultDataSet.addField("0", ISSUMROW);
            List<String> fields2 = SalaryRptUtils.getSetFields(sumDataSet);
            // Detail rows are reduced to the subtotal set's columns so that the union joins rows
            // with the same column list.
            resultDataSet = resultDataSet.select(fields2.toArray(new String[0]));
            resultDataSet = resultDataSet.union(sumDataSet.copy()).orderBy(new String[] { PERSONNUM, PERSONNAME, ISSUMROW, SALARYFILENUMBER, BELONGPERIOD, SALARYITEM });

            Instant st1 = Instant.now();
            // Subtotal arrays must be in reportShowMap before fillDataSet looks them up by their
            // four-part key.
            assembleReportShowMap(sumDataSet);
            Instant st2 = Instant.now();
            logger.info("组装数据到Map耗时时间：" + Duration.between(st1, st2).toMillis());
        }
        return resultDataSet;
    }

    private void assembleReportShowMap(DataSet sumDataSet) {
        // One group per person and currency, because the other grouped fields are constants here.
        // The key has no task part; for person 1001 it is "1001___" followed by the period label.
        GroupbyDataSet groupByDataSet = sumDataSet.groupBy(
            new String[] { PERSONNAME, PERSONNUM, SALARYFILENUMBER, CREDENTIALSNUMBER, PAYROLLGROUP, BELONGPERIOD, CURRENCY });
        DataSet subTotalDataSet = groupByDataSet.finish();
        Instant st2 = Instant.now();
        StringBuilder keyBuilder = new StringBuilder();
        int size = 0;
        for (Row row : subTotalDataSet) {
            size++;
            keyBuilder.setLength(0);
            keyBuilder.append(row.getString(PERSONNUM)).append('_').append(row.getString(SALARYFILENUMBER)).append('_')
                .append(row.getString(PAYROLLGROUP)).append('_').append(row.getString(BELONGPERIOD));
            Object[] tempRow = reportShowMap.get(keyBuilder.toString());
            if (tempRow == null) {
                tempRow = new Object[reportFiledKey.length];
                int len = FIX_FIELD.length;
                for (int i = 0; i < len; i++) {
                    // Task name and title are left empty and the person name gets the subtotal
                    // suffix; the other fixed columns take the constants from sumDataSet.
                    if (TITLEMSG.equals(reportFiledKey[i]) || CALTASKNAME.equals(reportFiledKey[i])) {
                        tempRow[i] = null;
                    } else if (PERSONNAME.equals(reportFiledKey[i])) {
                        tempRow[i] = row.getString(PERSONNAME) + SUMSTR;
                    } else {
                        tempRow[i] = row.getString(reportFiledKey[i]);
                    }
                }
                reportShowMap.put(keyBuilder.toString(), tempRow);
            }
        }
        Instant st3 = Instant.now();
        logger.info("小计循环耗时：" + Duration.between(st2, st3).toMillis());
        logger.info("小计的数量：" + size);
    }

    private DataSet fillDataSet(DataSet rawDataSet, Object[] totalRow) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(reportFiledKey, dataTypes);
        Collection<Object[]> coll = new ArrayList<Object[]>();

        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // coll is filled after this point, and the returned DataSet is built over this same
        // collection.
        DataSet resultDataSet = Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });

        // isFirstRow tells whether the title message still has to be placed; the total row already
        // carries it when it is present.
        boolean isFirstRow = true;
        if (totalRow != null && isShowTotal) {
            isFirstRow = false;
            coll.add(totalRow);
        }
        int rowSize = 0;
        Set<String> addedKeys = new HashSet<String>();
        StringBuilder keyBuilder = new StringBuilder();
        try {
            for (Row row : rawDataSet) {
                // Rows whose flag equals sumTypeSign are dropped. Sign "0" keeps only the subtotal
                // rows, sign "1" keeps the detail rows, and a value that matches neither flag
                // keeps both.
                if (row.getString(ISSUMROW).equals(sumTypeSign)) {
                    continue;
                }
                String subTotal = row.getString(ISSUMROW);
                keyBuilder.setLength(0);
                keyBuilder.append(row.getString(PERSONNUM)).append('_').append(row.getString(SALARYFILENUMBER)).append('_')
                    .append(row.getString(PAYROLLGROUP)).append('_').append(row.getString(BELONGPERIOD));
                // Detail rows use the five-part key with the task name and subtotal rows the
                // four-part key, matching how the arrays were stored.
                if (!"1".equals(subTotal)) {
                    keyBuilder.append('_').append(row.getString(CALTASKNAME));
                }
                Object[] tempRow = reportShowMap.get(keyBuilder.toString());
                if (tempRow != null) {
                    if (isFirstRow) {
                        tempRow[FIX_FIELD.length - 1] = buildTitleMsg();
                        isFirstRow = false;
                    }
                    for (int i = FIX_FIELD.length; i < reportFiledKey.length; i++) {
                        if (reportFiledKey[i].equals('A' + row.getString(SALARYITEM))) {
                            BigDecimal itemValue = row.getBigDecimal(CALAMOUNTVALUE);
                            itemValue = resetItemScale(itemValue, reportFiledKey[i]);
                            // Amounts add up, so several rows with the same key and item, such as
                            // subtotal rows from different tasks, are summed. Each value is
                            // rounded before it is added.
                            tempRow[i] = tempRow[i] == null ? itemValue : ((BigDecimal)tempRow[i]).add(itemValue);
                        }
                    }
                }
                // Each array is appended once, on the first row with its key; since the input is
                // sorted, the output follows that order.
                if (addedKeys.add(keyBuilder.toString())) {
                    coll.add(tempRow);
                }
                rowSize++;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        } finally {
            if (rawDataSet != null) {
                rawDataSet.close();
            }
        }
        // With no input rows, coll holds at most the total row, and clearing it leaves the report
        // with no rows at all.
        if (rowSize == 0) {
            coll.clear();
        }
        logger.info(String.format("明细表格总共有%d行数据：", rowSize));
        return resultDataSet;
    }

    private void setListFilter(FilterInfo filterInfo, List<Long> list, String key) {

        FilterItemInfo itemInfo = filterInfo.getFilterItem(key);
        if (itemInfo == null) {
            return;
        }
        // The item value is treated as a collection of records that each have an id.
        DynamicObjectCollection collection = (DynamicObjectCollection)itemInfo.getValue();
        if (collection == null) {
            return;
        }
        for (DynamicObject item : collection) {
            list.add(item.getLong("id"));
        }
    }

    private void setListFilter(FilterInfo filterInfo, String key) {
        FilterItemInfo itemInfo = filterInfo.getFilterItem(key);
        DynamicObjectCollection salaryItems = queryAmountSalaryItem(itemInfo);
        initSalaryItemData(salaryItems);
    }

    private void initSalaryItemData(DynamicObjectCollection salaryItems) {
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
            salaryItemNameMap.put(salaryItem.getString("id"), salaryItem.getString("name"));
        }
    }

    private DynamicObjectCollection queryAmountSalaryItem(FilterItemInfo itemInfo) {
        // Only amount-type items are kept, narrowed further to the selected ids when there are
        // any. The result is sorted by item type and then number, and addSalaryItemColumns relies
        // on items of one type lying next to each other.
        QFilter filter = new QFilter("datatype.storagetype", "=", "amount");
        if (itemInfo != null && itemInfo.getValue() != null) {
            DynamicObjectCollection items = (DynamicObjectCollection)itemInfo.getValue();
            List<Long> idList = new ArrayList<Long>(items.size());
            for (DynamicObject item : items) {
                idList.add(item.getLong("id"));
            }

            if (idList.size() > 0) {
                filter.and("id", "in", idList);
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        return serviceHelper.queryColl("id, salaryitemtype.name, name, dataprecision.scale, dataround.number", new QFilter[] {filter},
            "salaryitemtype, number");
    }

    private void intitReportFileds() {
        int fixSize = FIX_FIELD.length;
        int salarySize = salaryItemList.size();
        int sumSize = fixSize + salarySize;
        dataTypes = new DataType[sumSize];
        reportFiledKey = new String[sumSize];

        // Two items, 101 and 102, give 11 keys, with A101 at index 9; every data type is
        // UnknownType.
        for (int i = 0; i < sumSize; i++) {
            dataTypes[i] = DataType.UnknownType;
            if (i < fixSize) reportFiledKey[i] = FIX_FIELD[i];
            else reportFiledKey[i] = "A" + salaryItemList.get(i - fixSize);
        }
    }

    private String buildTitleMsg() {
        JSONArray json = new JSONArray();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        String[] startPeriod = new String[] { ResManager.loadKDString("开始期间", "SalaryDetailQueryRpt_4", "swc-hsas-report"),
            dateFormat.format(startPeriodFilter) };
        String[] endPeriod = new String[] { ResManager.loadKDString("结束期间", "SalaryDetailQueryRpt_5", "swc-hsas-report"),
            dateFormat.format(exportPeriodFilter) };
        // JSON array made of the report name, then [start label, start yyyy-MM] and [end label,
        // end yyyy-MM]. The end month comes from the user's unshifted end date.
        json.add(SalaryRptTypeEnum.SALARYDETAILRPT.getNmae().loadKDString());
        json.add(startPeriod);
        json.add(endPeriod);
        return json.toJSONString();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The fixed columns come first, then the item columns grouped by type; no column is added
        // for the title message key.
        List<AbstractReportColumn> reportColumns = super.getColumns(columns);
        addFixColumns(reportColumns);
        addSalaryItemColumns(reportColumns);
        return reportColumns;
    }

    private void addFixColumns(List<AbstractReportColumn> reportColumns) {
        reportColumns.add(createColumn(SalaryRptHelper.getPersonNameLocal(), "120px", PERSONNAME, "text"));
        reportColumns.add(createColumn(SalaryRptHelper.getPersonNumberLocal(), "120px", PERSONNUM, "text"));
        reportColumns.add(createColumn(SalaryRptHelper.getFileNumberLocal(), "120px", SALARYFILENUMBER, "text"));
        reportColumns.add(createColumn(SalaryRptHelper.getCredentialsNumberLocal(), "200px", CREDENTIALSNUMBER, "text"));
        reportColumns.add(createColumn(SalaryRptHelper.getPayrollGroupLocal(), "200px", PAYROLLGROUP, "text"));
        // The currency column is hidden but stays the currency field that every amount column
        // points to through setCurrencyField.
        ReportColumn currencyColumn = createColumn(SalaryRptHelper.getCurrencyLocal(), "120px", CURRENCY, "currency");
        currencyColumn.setEntityId("bd_currency");
        currencyColumn.setHide(true);
        reportColumns.add(currencyColumn);
        reportColumns.add(createColumn(SalaryRptHelper.getPeriodLocal(), "180px", BELONGPERIOD, "text"));
        ReportColumn calTaskColumn = createColumn(SalaryRptHelper.getCalTaskNameLocal(), "200px", CALTASKNAME, "text");
        calTaskColumn.setEntityId("caltask");
        calTaskColumn.setHide(true);
        reportColumns.add(calTaskColumn);
    }

    private void addSalaryItemColumns(List<AbstractReportColumn> reportColumns) {
        ReportColumnGroup group = null;
        String previouType = null;
        for (int i = 0; i < salaryItemList.size(); i++) {
            String id = String.valueOf(salaryItemList.get(i));
            DynamicObject dynaItem = salaryItemDynaMap.get(id);
            int scale = dynaItem.getInt("dataprecision.scale");
            String salaryTypeName = dynaItem.getString("salaryitemtype.name");
            // A new group starts whenever the type name differs from the previous item's, so
            // neighbouring items with the same type name share one group.
            if (previouType == null || previouType.equals(salaryTypeName) == false) {
                group = new ReportColumnGroup();
                group.setCaption(new LocaleString(salaryTypeName));
                reportColumns.add(group);
                previouType = salaryTypeName;
            }
            // The field key comes from salaryItemFieldList at the same index; it lines up with
            // salaryItemList because both lists are filled in the same loop.
            ReportColumn column =
                createColumn(new LocaleString(salaryItemNameMap.get(id)), "120px", salaryItemFieldList.get(i), "amount");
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
