/*
 * Builds a salary detail report: it reads calculation-table records with one raw row per salary
 * item value and pivots them into one row per person, salary file, payroll group, pay month and
 * calculation task, with optional per-person subtotal rows and a grand-total row. query must run
 * before getColumns, because query caches the filter values, loads the display scheme's entries
 * into reportEntryEntities and may drop entries whose columns are all zero or empty, and
 * getColumns builds headers from what remains. Row templates are shared through reportShowMap,
 * keyed by joined identifying values, and filled in by fillDataSet. reportFiledKey fixes the
 * column order of every output row, and a trailing rowtype slot marks each row: 1 detail, 2 total,
 * 3 subtotal.
 */
package kd.swc.hsas.report.web;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.salaryrpt.entity.QueryColumnEntity;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsas.report.common.SalaryRptUtils;
import kd.swc.hsas.report.helper.SalaryRptHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *
 * @Description 人员薪资明细表
 *
 */
public class EmployeeSalaryDetailRpt extends AbstractReportListDataPlugin {

    private static final Log LOGGER = LogFactory.getLog(EmployeeSalaryDetailRpt.class);

    // 实体
    private static final String ENTITY_CALTABLE = "hsas_caltable";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DISPLAY_SCHEME_ID = "displayscheme";

    private static final String ISSUMROW   = "issumrow";
    private static final String CURRENCY   = "currency";

    private static final String BELONGSTARTDATE    = "belongstartdate";
    private static final String BELONGENDDATE      = "belongenddate";
    private static final String BELONGPERIOD       = "belongperiod";
    // 人
    private static final String PERSONFIELD = "personfield";
    private static final String PERSONNAME  = "personv.name";
    private static final String PERSONNUM   = "personv.empnumber";

    // 基础信息
    private static final String ORG            = "org";
    private static final String EMPGROUP       = "empgroup";
    private static final String PAYROLLGROUP   = "payrollgroup.name";
    private static final String SALARYFILENUMBER    = "salaryfile.number";
    private static final String CREDENTIALSNUMBER   = "credentialsnumber";

    private static final String LABORRELTYPE   = "laborreltype";

    private static final String CALCURRENCY = "calcurrency";

    private static final String SALARYITEM = "salaryitem";
    // 信息列
    private static final String TITLEMSG   = "titlemsg";
    private static final String TEXTVALUE = "textvalue";
    private static final String DATEVALUE = "datevalue";
    private static final String NUMVALUE = "numvalue";
    private static final String CALAMOUNTVALUE = "calamountvalue";

    private static final String CALTASKNAME         = "caltask.name";

    /**
     * openWay "1" uses the report's own filter fields (currency, period, organisations, person
     * text and the common filter); any other value uses the ready-made QFilters from the filter
     * info instead.
     */
    private String openWay;
    private String period; // A:发薪日期,B:发薪年月,C:计算期间
    private String periodType; // 期间类型
    private String calPeriod; // 计算期间
    private Date belongStartDate; // 发薪日期起始
    private Date belongEndDate; // 发薪日期结束
    /**
     * startPeriod and endPeriod bound belongperiod as a half-open range in buildQueryFilter;
     * endPeriod is read with month offset 1 in setDate and shown with offset -1 in buildTitleMsg.
     */
    private Date startPeriod; // 发薪年月起始
    private Date endPeriod; // 发薪年月结束

    /**
     * Id of the chosen calculation currency, used both as the query's currency condition and as
     * the currency cell of the total row; calCurrencyPrecision is that currency's amtprecision and
     * sets the scale of amount items.
     */
    private long calCurrencyFilter;
    private int calCurrencyPrecision;

    private String[] personFilters;

    /**
     * Id lists filled from multi-select filter items by setListFilter; they are only appended to,
     * and an empty list means no condition on that field in buildQueryFilter.
     */
    private List<Long> orgList = new ArrayList<>(10);
    private List<Long> adminOrgList = new ArrayList<>(10);
    private List<Long> empGroupList = new ArrayList<>(10);
    private List<Long> payRollGroupList = new ArrayList<>(10);
    private List<Long> laborrelTypeList = new ArrayList<>(10);
    private List<Long> calPeriodList = new ArrayList<>(10);

    /**
     * salaryItemDynaMap maps a salary item id, as a string without the item_ prefix, to the loaded
     * item (name, precision scale, rounding); reportShowMap maps a joined row key to the Object[]
     * template that fillDataSet fills and emits.
     */
    private Map<String, DynamicObject> salaryItemDynaMap = new HashMap<>();
    private Map<String, Object[]> reportShowMap = new HashMap<>();
    private boolean isShowTotal = true;

    /**
     * reportFiledKey and dataTypes are parallel arrays built by initField; every row template is
     * one slot longer than reportFiledKey to hold the rowtype marker.
     */
    private String[] reportFiledKey;

    private DataType[] dataTypes;

    private QFilter commfilter;

    /**
     * Raw and subtotal rows whose issumrow value ('0' detail, '1' subtotal) equals this value are
     * skipped in fillDataSet; the value '1' also makes getRawDataSetSum build no subtotal rows.
     */
    private String sumTypeSign;

    private String personFieldStr;

    private Long reportSchemeId;
    private DynamicObjectCollection reportEntryEntities;
    private String fixedColumns;
    private String orderByColumns = null;
    private List<QFilter> filters = null;

    private boolean isShowZero = true;
    private boolean isShowNull = true;
    /**
     * Item column aliases sorted by salary item type in setColumns; a boolean item sits in both
     * booleanItems and textItems, so its value is placed like text and later replaced by yes/no
     * labels.
     */
    private Set<String> booleanItems = new HashSet<>(16);  //用于类型为boolean的薪资项目
    private Set<String> textItems = new HashSet<>(16);     //用于类型为text的薪资项目
    private Set<String> dateItems = new HashSet<>(16);     //用于类型为date的薪资项目
    private Set<String> numItems = new HashSet<>(16);      //用于类型为number的薪资项目
    private Set<String> calamountItems = new HashSet<>(16);//用于类型为calamount的薪资项目


    /**
     * Columns read from the calculation table besides the scheme's own; belongperiod is read as
     * tempperiod so a yyyy-MM belongperiod text can be added later, and the entry-level salary
     * item columns give one raw row per item.
     */
    private  static final List<String> COLUMNS = Lists.newArrayList("id","salaryfile.number","credentialsnumber","department.id adminorg","payrollgroup.name",BELONGPERIOD+" tempperiod",CALTASKNAME,
            "calcurrency currency"
            ,"hsas_caltableentry.salaryitem salaryitem"
            ,"hsas_caltableentry.calamountvalue calamountvalue"
            ,"hsas_caltableentry.numvalue numvalue"
            ,"hsas_caltableentry.textvalue textvalue"
            ,"hsas_caltableentry.datevalue datevalue");

    /**
     * Fields the common filter may reference; builderCommonFilter adds those found in the filter
     * text to the query so filterDataSet can test them in memory.
     */
    private static final List<String> COMM_FILTERS = Lists.newArrayList("salaryfile.number"
            ,"entrydate","regulardate","actualquitdate"
            ,"empposorgrelv.enterprise.name"
            ,"position.name"
            ,"empposorgrelv.isprimary"
            ,"empposorgrelv.postype.name","laborrelstatus.name","caltask.name","calrule.name","paysubject.name"
            ,"adminorg.name","taxunit.name");


    /**
     * Timing trace for addTime: each step records the time since the previous step, and lastTime
     * starts at object creation.
     */
    private List<String> times = new ArrayList<>();
    private Date lastTime = new Date();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS");

    /**
     * Any step whose name contains "end" prints the whole list collected so far to standard
     * output, so the printed list grows with each finished step.
     */
    private void addTime(String step){
        Date now  = new Date();
        times.add("lasTime:"  + sdf.format(lastTime) + ";nowTime:" + sdf.format(now) + ";step" + step + ";usetime:" + (now.getTime() - lastTime.getTime()));
        lastTime = now;

        if (step.contains("end")){
            System.out.println(times);
        }
    }

    /**
     * Caches all filter values first, since buildDataSet and every helper it calls read them from
     * fields rather than parameters.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        addTime("query.handleReportQueryParam begin");
        cacheParam(reportQueryParam);
        addTime("query.handleReportQueryParam end  ");

        // step2:创建数据集
        addTime("query.buildDataSet begin");
        DataSet sumDataSet = buildDataSet();
        addTime("query.buildDataSet end  ");

        return sumDataSet;
    }

    /**
     * Relies on query having run: reportEntryEntities comes from cacheParam and may have been
     * trimmed by alterDisplayColumn, so hidden zero or empty columns also lose their headers.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        reportColumns = super.getColumns(reportColumns);
        // 明细报表-取的是报表显示方案的单据，需要根据secondaryheader分组来组装分组列
        addTime("getColumns.assembleColumns begin");
        assembleColumns(reportColumns, this.reportEntryEntities);
        addTime("getColumns.assembleColumns end  ");
        return reportColumns;
    }

    /**
     * Reads every filter value into fields, loads the display scheme entries, then derives the
     * salary item map, the item type sets, the fixed column list, the sort clause and, last, the
     * field arrays sized from the entry list.
     */
    private void cacheParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        openWay = filterInfo.getString("openway");
        // Only openWay "1" sets the common filter, the period and the person text; otherwise
        // personFieldStr stays unset, so personFilters becomes null and no person search runs.
        if (openWay.equals("1")) {
            commfilter = filterInfo.getCommFilter().get(ENTITY_CALTABLE);
            setDate(filterInfo);
            personFieldStr = filterInfo.getString(PERSONFIELD);
        }else {
            filters = filterInfo.getQFilters();
        }
        // The currency's amount precision drives both the amount column scale and resetItemScale
        // for amount items.
        calCurrencyPrecision = filterInfo.getDynamicObject(CALCURRENCY).getInt("amtprecision");

        sumTypeSign = filterInfo.getString("sumtypesign");
        isShowTotal = filterInfo.getBoolean("isshowtotal");
        isShowZero = filterInfo.getBoolean("isshowzero");
        isShowNull = filterInfo.getBoolean("isshownull");
        calCurrencyFilter = filterInfo.getLong(CALCURRENCY);
        // The display scheme chosen here defines the report's columns, their order, types, widths,
        // groups and sort.
        reportSchemeId = filterInfo.getLong(DISPLAY_SCHEME_ID);
        // 获取显示单据
        this.reportEntryEntities = SalaryRptService.queryRptDisplaySchemeObj(reportSchemeId).getDynamicObjectCollection(ENTRYENTITY);

        // 处理人员
        this.personFilters = StringUtils.isNotEmpty(personFieldStr) ? personFieldStr.split(";") : null;
        // 设置公用字段过滤条件
        setListFilter(filterInfo, this.orgList, ORG);
        setListFilter(filterInfo, this.adminOrgList, "muladminorgval");
        setListFilter(filterInfo, this.empGroupList, EMPGROUP);
        setListFilter(filterInfo, this.payRollGroupList, "payrollgroup");
        setListFilter(filterInfo, this.laborrelTypeList, LABORRELTYPE);

        // 查询显示列中的薪资项目
        setListFilter(this.reportEntryEntities);
        // 缓存字段的数据类型
        setColumns(reportEntryEntities);
        // 固定的列，后面其他查询字段需要过滤掉相同字段
        this.fixedColumns = this.reportEntryEntities.stream().filter(obj -> !obj.getString("fieldalias").startsWith("item_")).map(obj -> obj.getString("fieldalias")).collect(Collectors.joining(","));
        // 组装排序字段
        this.orderByColumns = this.reportEntryEntities.stream().filter(obj -> ! "0".equals(obj.getString("sort"))).sorted(Comparator.comparingInt(obj -> obj.getInt("sort"))).map(obj -> obj.getString("fieldalias") + " " + (obj.getInt("sorttype") == 1 ? "ASC" : "DESC")).collect(Collectors.joining(","));
        // Just before this, orderByColumns joined the entries whose sort is not "0", ordered by
        // sort, with ASC for sorttype 1 and DESC otherwise; e.g. name at sort 2 with sorttype 1
        // and number at sort 1 with sorttype 2 give "number DESC,name ASC".
        initField();

    }


    /**
     * A keeps the chosen pay dates as given; B turns the chosen months into bounds via
     * getMonthFirstDay with offset 0 for the start and 1 for the end, matching the '<' in
     * buildQueryFilter; C keeps the period type name and the selected calculation periods with
     * their names.
     */
    private void setDate(FilterInfo filterInfo) {
        this.period = filterInfo.getString("period");
        switch (this.period) {
            case "A": // 发薪日期
                this.belongStartDate = filterInfo.getDate(BELONGSTARTDATE);
                this.belongEndDate = filterInfo.getDate(BELONGENDDATE);
                break;
           case "B": // 发薪年月
                this.startPeriod = SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("startperiod"), 0);
                this.endPeriod = SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("endperiod"), 1);
                break;
            case "C": // 计算期间
                this.periodType = filterInfo.getDynamicObject("periodtype").getString("name");
                setListFilter(filterInfo, this.calPeriodList, "calperiod");
                break;
            default:
                break;
        }
    }

    //缓存字段的数据类型
    private void setColumns(DynamicObjectCollection entryEntities) {
        // Only item_ aliases are classified, since fixed columns are copied as strings in
        // fillReportShowMap. A type outside the six listed leaves the alias in no set, so
        // fillDataSet never fills its cells and alterDisplayColumn never checks it.
        for(DynamicObject obj:entryEntities) {
            String alias = obj.getString("fieldalias");
            String type = obj.getString("fieldtype");
            if(alias == null || !alias.contains("item_"))
                continue;
            switch (type) {
                case "text": textItems.add(alias); break;
                case "boolean": booleanItems.add(alias); textItems.add(alias);break;
                case "date": dateItems.add(alias); break;
                case "integer": numItems.add(alias); break;
                case "decimal": numItems.add(alias); break;
                case "amount": calamountItems.add(alias); break;
                default:
                    continue;
            }
        }
    }

    /**
     * Steps run in a fixed order: fillReportShowMap must create detail templates before
     * getRawDataSetSum adds subtotal templates, totals are taken from the raw set before it is
     * reshaped, and fillDataSet needs the templates and the total row.
     */
    private DataSet buildDataSet() {

        // step1:生成数据
        addTime("query.buildDataSet.queryPersonIds begin");
        List<Long> personIds = queryPersonIds();
        addTime("query.buildDataSet.queryPersonIds end  ");
        // An empty id list means either that no person text was given, so no person condition
        // applies, or that the text matched nobody; only the second case returns an empty set with
        // the report's columns.
        if (!Objects.isNull(this.personFilters) && personIds.isEmpty()) {
            return createEmptyDataSet();
        }
        addTime("query.buildDataSet.queryRawTableSet begin");
        DataSet dataSet = queryRawTableSet(personIds);
        addTime("query.buildDataSet.queryRawTableSet end  ");

        addTime("query.buildDataSet.fillReportShowMap begin");
        fillReportShowMap(dataSet);
        addTime("query.buildDataSet.fillReportShowMap end  ");

        addTime("query.buildDataSet.calTotalValue begin");
        DataSet totalValueSet = calTotalValue(dataSet);
        addTime("query.buildDataSet.calTotalValue end  ");

        addTime("query.buildDataSet.calTotalPerson begin");
        DataSet totalPersonSet = calTotalPerson(dataSet);
        addTime("query.buildDataSet.calTotalPerson end  ");

        addTime("query.buildDataSet.getRawDataSetSum begin");
        DataSet sumDataSet = getRawDataSetSum(dataSet);
        addTime("query.buildDataSet.getRawDataSetSum end  ");

        addTime("query.buildDataSet.buildTotalRow begin");
        Object[] totalRow = buildTotalRow(totalValueSet, totalPersonSet);
        addTime("query.buildDataSet.buildTotalRow end  ");

        addTime("query.buildDataSet.fillDataSet begin");
        sumDataSet = fillDataSet(sumDataSet, totalRow);
        addTime("query.buildDataSet.fillDataSet end  ");
        addTime("query.buildDataSet.covertBooleanItems begin");
        // Boolean conversion runs after pivoting because fillDataSet stores the item's raw text
        // value, and the case expression needs the rowtype column fillDataSet adds.
        sumDataSet =covertBooleanItems(sumDataSet);
        addTime("query.buildDataSet.covertBooleanItems end  ");

        // alterDisplayColumn works on a copy so the returned set is still unread; it only changes
        // reportEntryEntities, which getColumns uses afterwards.
        if(!isShowZero || !isShowNull){
            addTime("query.buildDataSet.alterDisplayColumn begin");
            alterDisplayColumn(sumDataSet.copy());
            addTime("query.buildDataSet.alterDisplayColumn end  ");
        }

        return sumDataSet;
    }

    /**
     * Collapses all detail rows (rowtype '1'; total and subtotal rows excluded) into one row with
     * no group keys: numeric and amount items are summed, while date and text items sum a 0/1
     * flag, giving the count of non-empty cells. A column whose result is zero is removed from the
     * scheme entries when its switch is off: isShowZero for numeric and amount items, isShowNull
     * for date and text items. Example: a text item blank or only spaces on every detail row
     * counts 0 and is dropped when isShowNull is false.
     */
    private void alterDisplayColumn(DataSet dataSet){
        dataSet = dataSet.filter("rowtype = '1'");
        GroupbyDataSet groupDataSet = dataSet.groupBy();

        numItems.forEach(item -> {
            groupDataSet.sum(item);
        });
        calamountItems.forEach(item->{
            groupDataSet.sum(item);
        });
        dateItems.forEach(item->{
            groupDataSet.sum("case when "+ item +" is null then 0 else 1 end ", item);
        });
        textItems.forEach(item->{
            groupDataSet.sum("case replace("+ item +",' ','') when '' then 0 when null then 0 else 1 end ", item);
        });

        dataSet = groupDataSet.finish();

        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        Set<String> nullOrZeroColumns = new HashSet<>(fieldNames.length);
        Set<String> numFields = numItems.stream().collect(Collectors.toSet());
        calamountItems.forEach(obj->numFields.add(obj));
        Set<String> textFields = dateItems.stream().collect(Collectors.toSet());
        textItems.forEach(obj->textFields.add(obj));

        // A null aggregate is read as zero, so an item with no values at all is handled like an
        // all-zero one.
        for(Row row:dataSet){
            for(int i=0;i<fieldNames.length;i++){
                String field = fieldNames[i];
                BigDecimal fieldValue = row.getBigDecimal(field)==null? BigDecimal.ZERO :row.getBigDecimal(field);
                if(fieldValue.compareTo(BigDecimal.ZERO)==0){
                    if(!isShowZero && numFields.contains(field)){
                        nullOrZeroColumns.add(field);
                    }
                    if(!isShowNull && textFields.contains(field)){
                        nullOrZeroColumns.add(field);
                    }
                }
            }
        }
        // Entries are collected first and removed afterwards so the collection is not changed
        // while it is iterated.
        if(nullOrZeroColumns.size()>0){
            DynamicObjectCollection removeObjs = new DynamicObjectCollection();
            for(DynamicObject dyObject:reportEntryEntities){
                if(nullOrZeroColumns.contains(dyObject.getString("fieldalias"))){
                    removeObjs.add(dyObject);
                }
            }
            reportEntryEntities.removeAll(removeObjs);
        }
    }

    /**
     * Rebuilds the select list from the row meta text and swaps each boolean item for a case
     * expression under the same name: on detail rows a stored '1' becomes the localised yes label
     * and any other value the no label, while total and subtotal rows get an empty string.
     */
    private DataSet covertBooleanItems(DataSet sumDataSet){
        String colums = sumDataSet.getRowMeta().toString().replace("RowMeta[","").replace("]","");
        String yes = ResManager.loadKDString("是", "SalarySumQueryRpt_3", "swc-hsas-report");
        String no = ResManager.loadKDString("否", "SalarySumQueryRpt_4", "swc-hsas-report");
        for(String item : booleanItems){
            String newcolums = "case rowtype when '1' then case " + item + " when '1' then '"+yes+"' else '"+no+"' end else '' end "+item;
            // The \b word boundaries keep one alias from matching inside a longer one: replacing
            // item_7 leaves item_70 untouched because the 0 after it is a word character.
            colums = colums.replaceAll("\\b" + item + "\\b", newcolums);
        }
        sumDataSet = sumDataSet.select(colums);
        return sumDataSet;
    }

    /**
     * 读取源数据
     *
     *
     * @return
     */
    private DataSet queryRawTableSet(List<Long> personIds) {

        // The query returns one row per calculation record and salary item, because entry-level
        // columns from COLUMNS are selected alongside header fields, and it is ordered by the
        // scheme's sort clause.
        List<QFilter> qFilters = buildQueryFilter(personIds);
        String selectColumn = buildSelectColumn();

        // Fields used only by the common filter are added to the select list so filterDataSet can
        // evaluate them in memory.
        String extraColumn = builderCommonFilter(selectColumn);
        selectColumn = SWCStringUtils.isEmpty(extraColumn) ? selectColumn : selectColumn + "," + extraColumn;
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_CALTABLE, selectColumn, qFilters.toArray(new QFilter[0]), this.orderByColumns);

        // When both the calculation task's organisation columns and the record's adminorg columns
        // are selected, handleAdminorg re-reads the task's organisation columns in a separate
        // query and joins them back by id.
        if((selectColumn.contains("caltask.adminorg.number") || selectColumn.contains("caltask.adminorg.name")) && (selectColumn.contains("adminorg.number") || selectColumn.contains("adminorg.name"))){
            dataSet = handleAdminorg(qFilters,dataSet);
        }
        if (!Objects.isNull(commfilter)) {
            dataSet = filterDataSet(dataSet);
        }
        return dataSet;
    }

    /**
     * Turns the common filter's QFilter text into a DataSet filter expression and applies it in
     * memory. The date-sentinel replacements must run before the to_char wrapping, because once
     * wrapped the field names no longer match those patterns. The result is wrapped in parentheses
     * and joined with an always-true 1 = 1.
     */
    private DataSet filterDataSet(DataSet dataSet) {
        String filterZero = "1 = 1";
        String whereSql = commfilter.toString();
        whereSql = replaceFiled(whereSql);
        //日期字段值1800-01-01表示空值，替换为null判断
        whereSql = whereSql.replaceAll("(actualquitdate >= '1800-01-01 00:00:00' AND actualquitdate < '1800-01-02 00:00:00')","actualquitdate = null");
        // The parentheses in these patterns form a regex group rather than literal brackets, so
        // only the inner comparison text is swapped for "= null" and any brackets around it in the
        // filter text stay in place.
        whereSql = whereSql.replaceAll("(entrydate >= '1800-01-01 00:00:00' AND entrydate < '1800-01-02 00:00:00')","entrydate = null");
        whereSql = whereSql.replaceAll("(regulardate >= '1800-01-01 00:00:00' AND regulardate < '1800-01-02 00:00:00')","regulardate = null");
        //日期字段转换为字符串比较
        whereSql = whereSql.replaceAll("entrydate", "to_char(entrydate,'yyyy-MM-dd HH:mm:ss')");
        whereSql = whereSql.replaceAll("actualquitdate", "to_char(actualquitdate,'yyyy-MM-dd HH:mm:ss')");
        whereSql = whereSql.replaceAll("regulardate", "to_char(regulardate,'yyyy-MM-dd HH:mm:ss')");
        // Quoted true, false and null lose their quotes so the expression compares them as
        // literals rather than as text.
        whereSql = whereSql.replaceAll("'true'","true");
        whereSql = whereSql.replaceAll("'false'","false");
        whereSql = whereSql.replaceAll("'null'","null");
        whereSql = whereSql.replaceAll("null ''","null");


        filterZero = "(" + whereSql + ")and " + filterZero;
        dataSet = dataSet.filter(filterZero);
        return dataSet;
    }

    /**
     * Queries id and the two calculation-task organisation columns with the same filters, drops
     * those two columns from the main set's field list and joins on id, so their values in the
     * result come from this second query and they move to the end of the column order.
     */
    private DataSet handleAdminorg(List<QFilter> qFilters,DataSet dataSet){
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_CALTABLE, "id,caltask.adminorg.number,caltask.adminorg.name", qFilters.toArray(new QFilter[0]), "");
        ArrayList<String> selectColumns = Lists.newArrayList(dataSet.getRowMeta().getFieldNames());
        selectColumns.remove("caltask.adminorg.number");
        selectColumns.remove("caltask.adminorg.name");
        JoinDataSet join = dataSet.join(orgDataSet);
        dataSet = join.on("id","id").select(selectColumns.toArray(new String[selectColumns.size()]),new String[]{"caltask.adminorg.number","caltask.adminorg.name"}).finish();
        return dataSet;
    }

    /**
     * 组装报表行
     *
     * @param rawDataSet
     */
    private void fillReportShowMap(DataSet rawDataSet) {
        // Works on a copy so later steps can still read the raw set; belongperiod is added as
        // yyyy-MM text so it matches the key fillDataSet builds from the same column after
        // getRawDataSetSum adds it.
        DataSet copyFixedColumnSet = rawDataSet.copy();
        copyFixedColumnSet = copyFixedColumnSet.addField(String.format("to_char(%s, 'yyyy-MM')","tempperiod"),BELONGPERIOD);
        StringBuilder keyBuilder = new StringBuilder();
        while (copyFixedColumnSet.hasNext()) {
            Row row = copyFixedColumnSet.next();
            keyBuilder.setLength(0);
            // The detail key joins employee number, salary file number, payroll group name, pay
            // month and calculation task name, e.g. E1_F1_G1_P1_T1; all item rows with these five
            // values share it, so only the first such row creates a template.
            keyBuilder.append(row.getString("personv.empnumber"))
                    .append('_')
                    .append(row.getString("salaryfile.number"))
                    .append('_')
                    .append(row.getString("payrollgroup.name"))
                    .append('_')
                    .append(row.getString("belongperiod"))
                    .append('_')
                    .append(row.getString("caltask.name"));
            Object[] tempRow = this.reportShowMap.get(keyBuilder.toString());
            if(tempRow == null){
                // Template layout follows reportFiledKey: fixed columns are copied as strings from
                // the first row, the title and item slots stay null for fillDataSet, and the extra
                // last slot holds rowtype '1'.
                tempRow = new Object[this.reportFiledKey.length + 1];
                tempRow[this.reportFiledKey.length] = "1";

                for (int i = 0, len = this.reportFiledKey.length; i < len; i++) {
                    if((!TITLEMSG.equals(this.reportFiledKey[i]))&&(!this.reportFiledKey[i].startsWith("item_"))){
                        tempRow[i] = row.getString(this.reportFiledKey[i]);
                    }else{
                        tempRow[i] = null;
                    }
                }
                this.reportShowMap.put(keyBuilder.toString(), tempRow);
            }
        }
        copyFixedColumnSet.close();
    }

    /**
     * 获取薪资项目合计
     *
     * @param rawSet
     * @return
     */
    private DataSet calTotalValue(DataSet rawSet) {
        // 判断是否合计
        if (!isShowTotal) {
            // A null return is handled downstream because buildTotalRow returns before reading
            // either total set when totals are off.
            return null;
        }

        // 求数值的合计
        GroupbyDataSet groupDataSet = rawSet.copy().groupBy(new String[] { SALARYITEM });
        // Both value columns are summed per item over the raw rows; buildTotalRow later picks
        // calamountvalue or numvalue by the item's type.
        groupDataSet.sum(NUMVALUE);
        groupDataSet.sum(CALAMOUNTVALUE);
        return groupDataSet.finish();

    }

    /**
     * 获取人次合计
     *
     * @param rawSet
     * @return
     */
    private DataSet calTotalPerson(DataSet rawSet) {
        // 判断是否合计
        if (!isShowTotal) {
            return null;
        }

        // 求人次合计
        GroupbyDataSet groupDataSet = rawSet.copy().groupBy(new String[] { SALARYFILENUMBER });
        // Grouping by salary file number leaves one row per distinct file; grouping that again
        // with no keys and counting gives the number of files, e.g. raw rows for files F1, F1 and
        // F2 give a count of 2, shown in the total row with the localised person-count label.
        DataSet sumDataSet = groupDataSet.finish();
        groupDataSet = sumDataSet.groupBy();
        groupDataSet.count();
        sumDataSet = groupDataSet.finish();
        return sumDataSet;
    }

    /**
     * 获取整个数据集的和
     *
     * @param rawDataSet
     *            引用类型参数，在函数内有修改，然后再返回出去
     * @return
     */
    private DataSet getRawDataSetSum(DataSet rawDataSet) {
        //补充发薪年月
        rawDataSet = rawDataSet.addField(String.format("to_char(%s, 'yyyy-MM')","tempperiod"),BELONGPERIOD);

        //获取所有的字段
        List<String> fields = SalaryRptUtils.getSetFields(rawDataSet);
        String fieldsStr [] = fields.toArray(new String[0]);
        DataSet sumDataSet;
        StringBuilder builder = new StringBuilder();
        // builder collects the period text for the subtotal rows' belongperiod cell: for A or B
        // the start month plus "~" and the end month when the months differ, for C the calculation
        // period names, and for other open ways a single space.
        if (openWay.equals("1")) {
            switch (this.period) {
                 case "A":
                case "B":
                    Date startPeriodFilter = belongStartDate == null ?  this.startPeriod : belongStartDate;
                    Date exportPeriodFilter = belongEndDate == null ? this.endPeriod : belongEndDate;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
                    builder.append(dateFormat.format(startPeriodFilter));
                    if (!dateFormat.format(startPeriodFilter).equals(dateFormat.format(exportPeriodFilter)))
                        builder.append('~').append(dateFormat.format(exportPeriodFilter));
                    break;
                case "C":
                       builder.append(this.calPeriod);
                    break;
                default:
                    break;
            }
        }else{
            builder.append(' ');
        }
        int i = 0 ;
        // In the subtotal projection, salary file number, credentials number and payroll group
        // become a blank literal and belongperiod becomes the period text, so rows of one person
        // fall into the same subtotal group whatever their file, group or month; e.g. a builder
        // holding S~E yields the expression 'S~E' belongperiod.
        for(String field : fieldsStr){
            switch (field) {
                case SALARYFILENUMBER :
                    fieldsStr[i] = "' ' salaryfile.number";
                    break;
                case CREDENTIALSNUMBER:
                    fieldsStr[i] = "' ' credentialsnumber";
                    break;
                case PAYROLLGROUP:
                    fieldsStr[i] = "' ' payrollgroup.name";
                    break;
                case BELONGPERIOD:
                    fieldsStr[i] = "'"+builder.append("' belongperiod");
                    break;
                default:
                    break;
            }
            i++;
        }
        // With sumTypeSign '1' no subtotal rows or templates are built: raw rows get issumrow '0'
        // and are ordered by the scheme's sort clause when set, otherwise by person, file, period
        // and item.
        if ("1".equals(this.sumTypeSign)) {
            //构建常数列
            rawDataSet = rawDataSet.addField("0",ISSUMROW);
            if (SWCStringUtils.isNotEmpty(this.orderByColumns)){
                rawDataSet = rawDataSet.orderBy(new String[]{this.orderByColumns});
            }else{
                rawDataSet = rawDataSet.orderBy(new String[] { PERSONNUM, PERSONNAME, ISSUMROW, SALARYFILENUMBER, BELONGPERIOD,SALARYITEM});
            }
        } else {
            // Grouping on every field except the two value columns and summing those gives one
            // subtotal row per distinct combination of the remaining columns, which after blanking
            // means per person, item and any other non-blanked column such as task name.
            sumDataSet = rawDataSet.copy().select(fieldsStr);

            //构建一个去除数值项目列的组
            List<String> removeCalAmountValueList = fields.stream().filter(field->(!field.equals(CALAMOUNTVALUE) && !field.equals(NUMVALUE))).collect(Collectors.toList());
            GroupbyDataSet groupDataSet = sumDataSet.groupBy(removeCalAmountValueList.toArray(new String[0]));
            groupDataSet.sum(NUMVALUE);
            groupDataSet.sum(CALAMOUNTVALUE);
            sumDataSet = groupDataSet.finish();

            //构建常数列
            sumDataSet = sumDataSet.addField("1",ISSUMROW);
            //构建常数列
            rawDataSet = rawDataSet.addField("0", ISSUMROW);

            // The raw set is cut to the subtotal set's fields so the two can be unioned; ordering
            // puts issumrow right after person number and name, so each person's detail rows ('0')
            // come before the subtotal rows ('1').
            List<String> fields2 = SalaryRptUtils.getSetFields(sumDataSet);
            rawDataSet = rawDataSet.select(fields2.toArray(new String[0]));
            rawDataSet = rawDataSet.union(sumDataSet.copy());

            rawDataSet = rawDataSet.orderBy(new String[] { PERSONNUM, PERSONNAME, ISSUMROW, SALARYFILENUMBER,BELONGPERIOD, SALARYITEM});

            Instant st1 = Instant.now();
            assembleReportShowMap(sumDataSet, removeCalAmountValueList);
            Instant st2 = Instant.now();
            LOGGER.info("组装数据到Map耗时时间："+ Duration.between(st1,st2).toMillis());
        }
        return rawDataSet;
    }

    /**
     * Creates one subtotal template per four-part key (employee number, blanked file and group,
     * period text, no task name), the key fillDataSet builds for issumrow '1' rows. Only the name
     * cell, with the localised subtotal label appended, the employee number and currency are
     * filled; rowtype is '3', and a key already present is left as is.
     */
    private void assembleReportShowMap(DataSet sumDataSet, List<String> removeCalAmountValueList) {
        // Grouping on the key fields with no aggregates yields each distinct combination once
        // before the loop.
        GroupbyDataSet groupByDataSet = sumDataSet.groupBy(removeCalAmountValueList.toArray(new String[0]));
        DataSet subTotalDataSet = groupByDataSet.finish();
        Instant st2 = Instant.now();
        StringBuilder keyBuilder = new StringBuilder();
        int size = 0;
        for (Row row : subTotalDataSet) {
            size = size + 1 ;
            keyBuilder.setLength(0);
            keyBuilder.append(row.getString("personv.empnumber"))
                    .append('_')
                    .append(row.getString("salaryfile.number"))
                    .append('_')
                    .append(row.getString("payrollgroup.name"))
                    .append('_')
                    .append(row.getString("belongperiod"));
            Object[] tempRow = this.reportShowMap.get(keyBuilder.toString());
            if(tempRow != null){
                continue;
            }
            tempRow = new Object[this.reportFiledKey.length + 1];
            for (int i = 0, len = this.reportFiledKey.length; i < len; i++) {
                if (PERSONNAME.equals(this.reportFiledKey[i])) {
                    tempRow[i] = row.getString("personv.name") +  ' ' + ResManager.loadKDString("小计", "MonthlyDeptSalaryQueryRpt_1", "swc-hsas-report");
                } else if (PERSONNUM.equals(this.reportFiledKey[i])||CURRENCY.equals(this.reportFiledKey[i])) {
                    tempRow[i] = row.getString(this.reportFiledKey[i]);
                } else {
                    tempRow[i] = null;
                }
            }
            tempRow[this.reportFiledKey.length] = "3";
            this.reportShowMap.put(keyBuilder.toString(), tempRow);
        }
        Instant st3 = Instant.now();
        LOGGER.info("小计循环耗时："+ Duration.between(st2,st3).toMillis());
        LOGGER.info("小计的数量："+ size);
    }

    /**
     * 组装合计行
     *
     * @param totalValueSet
     * @param totalPersonSet
     * @return
     */
    private Object[] buildTotalRow(DataSet totalValueSet, DataSet totalPersonSet) {
        if (!isShowTotal) {
            return null;
        }
        Object[] totalRow = new Object[this.reportFiledKey.length + 1];
        Map<String, BigDecimal> valueMap = new HashMap<>(16);
        // 构建总计行
        totalRow[2] = ResManager.loadKDString("总计", "SalaryDetailQueryRpt_1", "swc-hsas-report");
        String personStr = ResManager.loadKDString("人次", "SalaryDetailQueryRpt_2", "swc-hsas-report");
        // Maps item_<id> to the calamountvalue sum for amount items or the numvalue sum for
        // integer and decimal items; other types map to null and their total cells stay empty.
        for (Row row : totalValueSet) {
            String item = "item_" + row.getString(SALARYITEM);
            BigDecimal value = null;
            if(calamountItems.contains(item))
                value = row.getBigDecimal(CALAMOUNTVALUE);
            else if(numItems.contains(item))
                value = row.getBigDecimal(NUMVALUE);
            valueMap.put(item, value);
        }
        for (Row row : totalPersonSet) {
            totalRow[3] = row.getBigDecimal("count") + personStr;
        }
        totalValueSet.close();
        totalPersonSet.close();
        // Each slot is set by its key: currency gets the currency id, belongperiod a blank,
        // titlemsg the JSON title, item slots the rounded totals; rowtype '2' marks the row.
        for (int i = 0; i < this.reportFiledKey.length; i++) {
            if (this.reportFiledKey[i].equals(CURRENCY)) {
                totalRow[i] = this.calCurrencyFilter;
            }  else if (this.reportFiledKey[i].equals(BELONGPERIOD)) {
                totalRow[i] = " ";
            } else if(this.reportFiledKey[i].equals(TITLEMSG)) {
                totalRow[i] = buildTitleMsg();
            } else {
                if (this.reportFiledKey[i].startsWith("item_")) {
                    BigDecimal itemValue = valueMap.get(this.reportFiledKey[i]);
                    totalRow[i] = this.resetItemScale(itemValue, this.reportFiledKey[i]);
                }
            }
        }
        totalRow[this.reportFiledKey.length] = "2";
        return totalRow;
    }

    /**
     * 组装数据集
     *
     * @param rawDataSet
     * @param totalRow
     * @return
     */
    private DataSet fillDataSet(DataSet rawDataSet, Object[] totalRow) {
        // 补充行类型列
        String[] filedKeyArray = Arrays.copyOf(this.reportFiledKey, this.reportFiledKey.length + 1);
        filedKeyArray[this.reportFiledKey.length] = "rowtype";
        DataType[] filedType = Arrays.copyOf(this.dataTypes, this.dataTypes.length + 1);
        filedType[this.dataTypes.length] = DataType.UnknownType;
        // The output meta is reportFiledKey plus rowtype, all UnknownType, matching the templates'
        // extra last slot.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(filedKeyArray, filedType);
        Collection<Object[]> coll = new ArrayList<>();
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The DataSet is created over coll before any row is added; the rows appended below and
        // the coll.clear() at the end decide what it yields.
        DataSet resultDataSet = Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });
        // The title message always goes on the first output row: the total row already holds it in
        // slot 0, so the first detail or subtotal template gets it only when no total row is
        // added.
        boolean isFirstRow = true;
        if ((totalRow != null) && isShowTotal) {
            isFirstRow = false;
            coll.add(totalRow);
        }

        int rowSize = 0;
        Set<String> addedKeys = new HashSet<>();
        StringBuilder keyBuilder = new StringBuilder();
        try {
            for (Row row : rawDataSet) {
                // Skips rows whose issumrow equals sumTypeSign: with '0' detail rows are dropped
                // and only subtotals remain, with '1' nothing is dropped because no subtotal rows
                // exist, and any other value keeps both.
                if (row.getString("issumrow").equals(sumTypeSign)) {
                    continue;
                }
                String filedKey = "item_" + row.getString(SALARYITEM);
                String subTotal = row.getString("issumrow");

                // Subtotal rows ('1') use the four-part key from assembleReportShowMap; detail
                // rows append the task name to match fillReportShowMap's five-part key.
                keyBuilder.setLength(0);
                keyBuilder.append(row.getString("personv.empnumber"))
                        .append('_')
                        .append(row.getString("salaryfile.number"))
                        .append('_')
                    .append(row.getString("payrollgroup.name"))
                    .append('_')
                    .append(row.getString("belongperiod"));

                if(!"1".equals(subTotal)){
                    keyBuilder.append('_')
                            .append(row.getString("caltask.name"));
                }
                Object[] tempRow = this.reportShowMap.get(keyBuilder.toString());
                if(tempRow!=null){
                    if (isFirstRow) {
                        tempRow[0] = buildTitleMsg();
                        isFirstRow = false;
                    }
                    // Pivot step: each raw row carries one salary item, written into column
                    // item_<salaryitem>. Numeric and amount values are rounded by resetItemScale
                    // and added to what the slot holds, so several rows for the same key and item
                    // accumulate, e.g. 1.20 and 0.30 give 1.50; date and text values come only
                    // from detail rows, the last one read wins.
                    for (int i = 0; i < this.reportFiledKey.length; i++) {
                        if (this.reportFiledKey[i].equals(filedKey) && calamountItems.contains(filedKey)) {
                            BigDecimal itemValue = row.getBigDecimal(CALAMOUNTVALUE);
                            itemValue = this.resetItemScale(itemValue, this.reportFiledKey[i]);
                            tempRow[i] = tempRow[i] == null ? itemValue : ((BigDecimal)tempRow[i]).add(itemValue);
                        }
                        if (this.reportFiledKey[i].equals(filedKey) && numItems.contains(filedKey)) {
                            BigDecimal itemValue = row.getBigDecimal(NUMVALUE);
                            itemValue = this.resetItemScale(itemValue, this.reportFiledKey[i]);
                            tempRow[i] = tempRow[i] == null ? itemValue : ((BigDecimal)tempRow[i]).add(itemValue);
                        }
                        if (subTotal.equals("0") && this.reportFiledKey[i].equals(filedKey) && dateItems.contains(filedKey)) {
                            Date itemValue = row.getDate(DATEVALUE);
                            tempRow[i] = itemValue;
                        }
                        if (subTotal.equals("0") && this.reportFiledKey[i].equals(filedKey) && textItems.contains(filedKey)) {
                            String itemValue = row.getString(TEXTVALUE);
                            tempRow[i] = itemValue;
                        }
                    }
                }
                // Templates are shared arrays, so adding each key once suffices: values filled in
                // by later rows of that key still show, in first-seen order of the sorted raw set.
                if (addedKeys.add(keyBuilder.toString())) {
                    coll.add(tempRow);
                }
                rowSize ++;
            }
        } catch (Exception e) {
            // Errors are logged and rethrown; the raw set is closed in finally either way.
            LOGGER.error(e.getMessage());
            throw e;
        } finally {
            if (rawDataSet != null) {
                rawDataSet.close();
            }
        }
        // With no raw rows read, the collection is emptied so a lone total row is not shown.
        if(rowSize == 0){
            coll.clear();
        }
        LOGGER.info(String.format("明细表格总共有%d行数据：", rowSize));
        return resultDataSet;
    }

    /**
     * 组装筛选列
     * @return String
     */
    private String buildSelectColumn(){

        // A COLUMNS entry is left out when its text occurs anywhere in fixedColumns, a plain
        // substring test; the scheme's aliases come first in the select list.
        String selectColumn = COLUMNS.stream()
                .filter(column->!fixedColumns.contains(column))
                .collect(Collectors.joining(","));
        return fixedColumns + "," + selectColumn;
    }

    /**
     * Returns, joined by commas, the COMM_FILTERS fields whose names appear in the renamed filter
     * text and are not already an exact entry of the select list; null without a common filter,
     * and an empty string when nothing matches, which queryRawTableSet treats as nothing to add.
     */
    private String builderCommonFilter(String selectColumn){
        if(Objects.isNull(commfilter)){
            return null;
        }
        String sqlWhere = commfilter.toString();
        // 替换为在职信息表单的字段
        sqlWhere = replaceFiled(sqlWhere);
        return COMM_FILTERS.stream()
                .filter(sqlWhere::contains)
                .filter(field->!Arrays.asList(selectColumn.split(",")).contains(field))
                .collect(Collectors.joining(","));
    }

    /**
     * <p>
     *     当前查询条件中的字段用的是员工信息只读表单
     *     需要替换成在职信息表单的字段才能查询到数据
     * </p>
     * @param sqlWhere
     * @return
     */
    private String replaceFiled(String sqlWhere){
        // These are regex replacements, so the dots in the patterns match any character; each
        // rewrites a filter field name into its empposorgrelv path.
        sqlWhere = sqlWhere.replaceAll("empposorgrel.isprimary","empposorgrelv.isprimary");
        sqlWhere = sqlWhere.replaceAll("empposorgrel.postype.name","empposorgrelv.postype.name");
        sqlWhere = sqlWhere.replaceAll("enterprise.name","empposorgrelv.enterprise.name");
        return sqlWhere;
    }

    /**
     * 构建查询条件
     */
    public List<QFilter> buildQueryFilter(List<Long> personIds) {
        QFilter qFilter;
        QFilter defaultFilter = new QFilter("calmainid", "=", 0L);
        if (openWay.equals("1")) {
            qFilter = new QFilter("calcurrency.id", "=",this.calCurrencyFilter);
            switch (this.period) {
                // Period A keeps records whose pay date range overlaps the chosen one: a record
                // from S to E passes when S is on or before the chosen end and E on or after the
                // chosen start. B is a half-open month range on belongperiod, C a list of
                // calculation periods.
                case "A":
                    qFilter.and(BELONGSTARTDATE, "<=", belongEndDate);
                    qFilter.and(BELONGENDDATE, ">=", belongStartDate);
                    break;
                case "B":
                    qFilter.and(BELONGPERIOD, ">=", startPeriod);
                    qFilter.and(BELONGPERIOD, "<", endPeriod);
                    break;
                case "C":
                    qFilter.and("calperiod", "in", calPeriodList);
                    break;
                default:
                    break;
            }
            if (!this.orgList.isEmpty()) {
                qFilter.and("org.id", "in", this.orgList);
            }
            if (!personIds.isEmpty()) {
                qFilter.and("person.id", "in", personIds);
            }
            if (!this.adminOrgList.isEmpty()) {
                qFilter.and("department.id", "in", this.adminOrgList);
            }
            // Users who are not super users see only the admin organisations granted for this
            // report's permission item.
            Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
            if (!isSuperUser) {
                Set<Long> adminOrgIds = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarydetailrpt");
                qFilter.and("adminorg.id", "in", adminOrgIds);
            }
            // Without a chosen employee group the condition still limits rows to the groups from
            // getEmpgroupByAppNumber, narrowed for non-super users to the groups granted by
            // permission, so an employee group condition is always present in this open way.
            if (!this.empGroupList.isEmpty()) {
                qFilter.and("salaryfilev.empgroup.id", "in", this.empGroupList);
            }else {
                List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
                if (!isSuperUser) {
                    Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salarydetailrpt");
                    empGroupIds = empGroupIds.stream().filter(item->idsByPerson.contains(item)).collect(Collectors.toList());
                }
                qFilter.and("salaryfilev.empgroup.id", "in", empGroupIds);
            }

            if (!this.payRollGroupList.isEmpty()) {
                qFilter.and("payrollgroup.id", "in", this.payRollGroupList);
            }
            if (!this.laborrelTypeList.isEmpty()) {
                qFilter.and("laborreltype.id", "in", this.laborrelTypeList);
            }
            // calmainid = 0 is added in both open ways; in the other way it is appended to the
            // cached filter list itself, which is returned directly.
            qFilter.and(defaultFilter);
            return Lists.newArrayList(qFilter);
        }else{
            this.filters.add(defaultFilter);
            return this.filters;
        }
    }

    /**
     * 根据人员输入框返回人员id集合
     *
     * @return
     */
    private List<Long> queryPersonIds() {
        List<Long> personIds = new ArrayList<>();
        if (ArrayUtils.isEmpty(this.personFilters)) {
            return personIds;
        }
        QFilter qFilter = null;
        // Each semicolon-separated fragment is matched as a substring of number or name, all
        // joined with OR, e.g. "E1;Li" gives empnumber like %E1% or name like %E1% or empnumber
        // like %Li% or name like %Li%.
        for (int i = 0 ; i < this.personFilters.length; i++) {
            String filterStr = '%' + this.personFilters[i] + '%';
            if (qFilter == null) {
                qFilter = new QFilter("empnumber", "like", filterStr);
                qFilter.or("name", "like", filterStr);
            } else {
                qFilter.or("empnumber", "like", filterStr);
                qFilter.or("name", "like", filterStr);
            }
        }
        QFilter adminOrgFilter = null;
        // Non-super users only find persons whose position's admin organisation is among those
        // granted for this report.
        if (!SWCPermissionServiceHelper.isSuperUser()) {
            Set<Long> adminOrgIds = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarydetailrpt");
            adminOrgFilter = new QFilter("empposinfo.adminorg.id", "in", adminOrgIds);
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        DynamicObjectCollection personColl = serviceHelper.queryColl("id, name, number", new QFilter[] {qFilter,adminOrgFilter}, null);
        return personColl.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Appends the ids of the objects selected under key to list; a missing filter item or value
     * leaves the list as it was. For calperiod it also stores the names as one string with each
     * followed by ';', e.g. P1;P2;, used in the title and the subtotal period text.
     */
    private void setListFilter(FilterInfo filterInfo, List<Long> list, String key) {
        FilterItemInfo filterItemInfo = filterInfo.getFilterItem(key);
        if (Objects.isNull(filterItemInfo))
            return;
        DynamicObjectCollection collection = (DynamicObjectCollection)filterItemInfo.getValue();
        if (Objects.isNull(collection))
            return;
        List<Long> idList = collection.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        list.addAll(idList);
        if (SWCStringUtils.equals(key, "calperiod")) {
            StringBuilder calPeriodStr = new StringBuilder();
            collection.forEach(obj -> calPeriodStr.append(obj.getString("name")).append(';'));
            this.calPeriod = calPeriodStr.toString();
        }
    }

    /**
     * Loads the salary items behind the scheme's item_ columns: the suffix after item_ is parsed
     * as a long id, e.g. item_1001 gives 1001. Results are keyed by id string, which is how
     * createReportColumn and resetItemScale look them up after stripping item_.
     */
    private void setListFilter(DynamicObjectCollection entryentities) {
        //需要在这里筛选出薪资项目，再加入到Map中
        List<Long> salaryItemIds = entryentities.stream().filter(entryObj -> entryObj.getString("fieldalias").startsWith("item_"))
                .map(entryObj -> entryObj.getString("fieldalias").substring("item_".length())).map(Long::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", salaryItemIds);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItemColl = serviceHelper.queryColl("id, salaryitemtype.name, name, dataprecision.scale, dataround.number", new QFilter[] {filter}, "salaryitemtype, number");
        SalaryRptService.forEach(salaryItemColl, (index, salaryItem) -> this.salaryItemDynaMap.put(salaryItem.getString("id"), salaryItem));
    }

    /**
     * @return String
     * @description 构建顶部标题列描述
     */
    private String buildTitleMsg() {
        // For openWay "1" returns a JSON array: the report name, then a label and value pair for
        // the start and one for the end. A uses the configured date format, B prints months and
        // moves endPeriod back by one month to show the last chosen month, C shows the period type
        // and period names; other open ways give an empty string.
        if (openWay.equals("1")) {
            String[] begin = new String[2];
            String[] end = new String[2];
            switch(this.period){
                case "A":
                    Format format = FormatFactory.get(FormatTypes.Date).getFormat(SalaryRptService.getDateFormat());
                    begin[0] = ResManager.loadKDString("薪资开始日期", "EmployeeSalaryDetailRpt_1", "swc-hsas-report");
                    begin[1] = format.format(this.belongStartDate);
                    end[0] = ResManager.loadKDString("薪资结束日期","EmployeeSalaryDetailRpt_2", "swc-hsas-report");
                    end[1] = format.format(this.belongEndDate);
                    break;
               case "B":
                   SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
                    begin[0] = ResManager.loadKDString("薪资开始年月","EmployeeSalaryDetailRpt_3", "swc-hsas-report");
                    begin[1] = dateFormat.format(this.startPeriod);
                    end[0] = ResManager.loadKDString("薪资结束年月","EmployeeSalaryDetailRpt_4", "swc-hsas-report");
                    end[1] = dateFormat.format(SalaryRptUtils.getMonthFirstDay(this.endPeriod, -1));
                    break;
               case "C":
                    begin[0] = ResManager.loadKDString("期间类型", "SalarySumFormRpt_33", "swc-hsas-formplugin");
                    begin[1] = this.periodType;
                    end[0] = ResManager.loadKDString("期间","SalarySumFormRpt_34", "swc-hsas-formplugin");
                    end[1] = this.calPeriod;
                    break;
              default:
                   break;
           }
           JSONArray json = new JSONArray();
           json.add(SalaryRptTypeEnum.SALARYDETAILRPT.getNmae().loadKDString());
           json.add(begin);
           json.add(end);
           return json.toJSONString();
        }
         return "";
    }

    /**
     * 组装报表头列
     *
     * @param reportColumns
     * @param entryentities
     */
    private void assembleColumns(List<AbstractReportColumn> reportColumns, DynamicObjectCollection entryentities) {
        // Columns follow scheme order. The first column with a given secondaryheader creates a
        // group at that position, and later columns with the same header join it even with other
        // columns in between; columns without a header go to the top level. Hidden currency,
        // rowtype and id columns follow, matching fields the data set carries.
        ReportColumnGroup group = null;
        Map<String, ReportColumnGroup> columnGroupMap = new HashMap<>(entryentities.size());
        // 对字段拼装标题
        for (DynamicObject entryObj : entryentities) {
            String secondaryHeader = entryObj.getString("secondaryheader");// 二级标题
            group = columnGroupMap.get(secondaryHeader);
            if (SWCStringUtils.isNotEmpty(secondaryHeader) && group == null) {
                // 存在未创建的分组
                group = new ReportColumnGroup();
                group.setCaption(new LocaleString(secondaryHeader));
                reportColumns.add(group);
            }
            if (group != null) {  // 存在字段分组
                group.getChildren().add(createReportColumn(entryObj));
                columnGroupMap.put(secondaryHeader, group);
            } else {
                // 字段不需要分组 或者此列之前的列没有设置二级标题
                reportColumns.add(createReportColumn(entryObj));
            }
        }
        // 添加一列币别字段
        ReportColumn currencyColumn = createRptColumn(SalaryRptHelper.getCurrencyLocal(), CURRENCY, "120px", false, "default", "currency");
        currencyColumn.setFieldType("currency");
        currencyColumn.setEntityId("bd_currency");
        currencyColumn.setHide(true);
        reportColumns.add(currencyColumn);
        // 添加一列合计标识列
        ReportColumn sumColumn = createRptColumn(new LocaleString("rowtype"), "rowtype", "120px", false, "default", "text");
        sumColumn.setFieldType("text");
        sumColumn.setHide(true);
        reportColumns.add(sumColumn);

        // 添加一列id
        ReportColumn idColumn = createRptColumn(new LocaleString("id"), "id", "120px", false, "default", "text");
        idColumn.setFieldType("text");
        idColumn.setHide(true);
        reportColumns.add(idColumn);
    }

    /**
     * 创建报表列
     *
     * @param entryObj
     * @return ReportColumn
     */
    private ReportColumn createReportColumn(DynamicObject entryObj) {
        // The caption starts as displayname, or fieldname when that is empty; a found salary item
        // name for item columns, or the alias's local field name for other columns, replaces it.
        String displayName = entryObj.getString("displayname");
        String fieldName = entryObj.getString("fieldname");
        String fieldVal = entryObj.getString("fieldalias");
        String caption = SWCStringUtils.isNotEmpty(displayName)? displayName : fieldName;
        if (fieldVal.contains("item_")) {
            // 薪资项目
            DynamicObject item = this.salaryItemDynaMap.get(fieldVal.replaceAll("item_", ""));
            if (item != null) {
                caption = item.getString("name");
            }
        } else {
            QueryColumnEntity fieldAttr = SalaryRptService.getFieldAliasAtt(fieldVal);
            if (fieldAttr != null) {
                caption = fieldAttr.getSelectFieldLocalName();
            }
        }
        String columnWidth = entryObj.getString("columnwidth");
        String alignment = entryObj.getString("alignment");
        String fieldType = entryObj.getString("fieldtype");
        boolean freeze = entryObj.getBoolean("freeze");
        return createRptColumn(new LocaleString(caption), fieldVal, columnWidth, freeze, alignment, fieldType);
    }

    private ReportColumn createRptColumn(LocaleString caption, String fieldVal, String columnWidth, boolean freeze,
            String alignment, String fieldType) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setCaption(caption);
        reportColumn.setFieldKey(fieldVal);
        // Amount columns take their currency from the currency column and their scale from the
        // currency precision; decimal and integer columns take the item's precision scale. A date
        // type becomes a date column only for item columns, since fixed columns hold strings
        // copied by fillReportShowMap and are shown as text.
        switch (fieldType) {
            case "amount":
                reportColumn.setFieldType("amount");
                reportColumn.setCurrencyField(CURRENCY);
                reportColumn.setZeroShow(true);
                reportColumn.setScale(this.calCurrencyPrecision);
                break;
            case "decimal":
                reportColumn.setFieldType("decimal");
                reportColumn.setZeroShow(true);
                DynamicObject salaryItem = this.salaryItemDynaMap.get(fieldVal.replace("item_", ""));
                if (salaryItem != null) {
                    reportColumn.setScale(salaryItem.getInt("dataprecision.scale"));
                }
                break;
            case "integer":
                reportColumn.setFieldType("integer");
                reportColumn.setZeroShow(true);
                DynamicObject salaryItemInteger = this.salaryItemDynaMap.get(fieldVal.replace("item_", ""));
                if (salaryItemInteger != null) {
                    reportColumn.setScale(salaryItemInteger.getInt("dataprecision.scale"));
                }
                break;
            case "date":
                if (fieldVal.startsWith("item_")) {
                    reportColumn.setFieldType("date");
                } else {
                    reportColumn.setFieldType("text");
                }
                break;
            default:
                reportColumn.setFieldType("text");
                break;
        }
        reportColumn.setHideSingleColumnRow(false);
        reportColumn.setWidth(new LocaleString(columnWidth));
        reportColumn.setFreeze(freeze);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign(alignment);
        reportColumn.setStyle(style);
        return reportColumn;
    }

    /**
     * 初始化字段
     */
    private void initField() {
        // Two leading slots and one trailing id slot around the scheme aliases give size + 3, e.g.
        // aliases personv.name and item_101 give [titlemsg, currency, personv.name, item_101, id].
        this.dataTypes = new DataType[this.reportEntryEntities.size() + 3];
        this.reportFiledKey = new String[this.reportEntryEntities.size() + 3];
        this.dataTypes[0] = DataType.UnknownType;
        this.reportFiledKey[0] = TITLEMSG;
        this.dataTypes[1] = DataType.UnknownType;
        this.reportFiledKey[1] = CURRENCY;
        SalaryRptService.forEach(this.reportEntryEntities, (index, entryObj) -> {
            this.dataTypes[index + 2] = DataType.UnknownType;
            this.reportFiledKey[index + 2] = entryObj.getString("fieldalias");
        });
        this.dataTypes[this.reportEntryEntities.size() + 2] = DataType.UnknownType;
        this.reportFiledKey[this.reportEntryEntities.size() + 2] = "id";
    }

    /**
     * 创建空数据集
     *
     * @return
     */
    private DataSet createEmptyDataSet() {
        // Uses reportFiledKey without the rowtype column that fillDataSet adds.
        Collection<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(this.reportFiledKey, this.dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });
    }

    /**
     * 调整明细表薪资项目格式
     *
     * @param itemValue
     *            单元值
     * @param itemFieldKey
     *            标识
     * @return
     */
    private BigDecimal resetItemScale(BigDecimal itemValue, String itemFieldKey) {
        // Null stays null so empty cells remain empty. Scale comes from the currency precision for
        // amount items and from the item's precision scale otherwise; the rounding mode comes from
        // the item's dataround number via exchangeDataround, or 0 when absent, which is
        // BigDecimal.ROUND_UP, e.g. 12.341 at scale 2 becomes 12.35.
        if(itemValue == null){
            return null;
        }
        DynamicObject itemDyna = this.salaryItemDynaMap.get(itemFieldKey.substring("item_".length(), itemFieldKey.length()));
        int scale = 0;
        if(calamountItems.contains(itemFieldKey))
            scale = calCurrencyPrecision;
        else
            scale = itemDyna.getInt("dataprecision.scale");
        String roundNumber = itemDyna.getString("dataround.number");
        int round = 0;
        if (roundNumber != null) {
            round = SalaryRptUtils.exchangeDataround(roundNumber);
        }
        itemValue = itemValue.setScale(scale, round);
        return itemValue;
    }

}
