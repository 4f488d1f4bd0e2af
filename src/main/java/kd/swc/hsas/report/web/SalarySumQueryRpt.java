/*
 * Builds a salary summary report from calculation records and their salary-item entries. query
 * first reads the filter and the chosen display scheme, which fill the shared instance lists:
 * group columns, sort columns, the item lists split by type, and the id filters. The query then
 * loads one row per salary item and pivots those rows into one row per record. It sums the rows
 * per person within each group combination, then per group with a person count, and can prepend a
 * total row. getColumns builds the grid from reportEntryEntities, which query must already have
 * loaded and may have pruned.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.salaryrpt.entity.QueryColumnEntity;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsas.report.common.SalaryRptUtils;
import kd.swc.hsas.report.helper.SalaryRptHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资报表:工资汇总查询报表
 */
public class SalarySumQueryRpt extends AbstractReportListDataPlugin {
    /**
     * Entry collection of the display scheme; each entry describes one report column through
     * fieldalias, fieldtype, isdimension, sort, sorttype, secondaryheader and layout fields.
     */
    private static final String ENTRYENTITY = "entryentity";
    // belongstartdate所属期间开始日期
    private static final String BELONGSTARTDATE = "belongstartdate";
    // belongenddate所属期间结束日期
    private static final String BELONGENDDATE = "belongenddate";
    // belongperiod所属期间
    private static final String BELONGPERIOD = "belongperiod";
    // personv.empnumber员工工号
    private static final String EMPNUMBER = "personv.empnumber";
    // hsas_caltableentry.salaryitem薪酬项目
    private static final String SALARYITEM = "hsas_caltableentry.salaryitem";
    // hsas_caltableentry.textvalue 字符值
    private static final String TEXTVALUE = "hsas_caltableentry.textvalue";
    // hsas_caltableentry.datevalue 日期值
    private static final String DATEVALUE = "hsas_caltableentry.datevalue";
    // hsas_caltableentry.numvalue 数值
    private static final String NUMVALUE = "hsas_caltableentry.numvalue";
    // hsas_caltableentry.calamountvalue 计算金额
    private static final String CALAMOUNTVALUE = "hsas_caltableentry.calamountvalue";
    // currency
    private static final String CURRENCY = "currency";
    // personnum
    private static final String PERSONNUM = "personnum";
    // 查看方式
    private String openWay;
    // 期间
    private String period;
    // 所属期间开始日期
    private Date belongStartDate;
    // 所属期间结束日期
    private Date belongEndDate;
    /**
     * Set only when period is "B"; buildQueryFilter uses startPeriod as an inclusive and endPeriod
     * as an exclusive bound on belongperiod, taken from getMonthFirstDay with offsets 0 and 1.
     */
    private Date startPeriod;
    private Date endPeriod;
    // 计算货币id
    private long calCurrency;
    // 金额精度
    private int calCurrencyPrecision;
    // 方案查询条件
    private List<Long> orgList = new ArrayList<>(10);
    /**
     * Id lists filled by setListFilter from the simple-mode filter; in buildQueryFilter an empty
     * admin org, payroll group or labor relation list skips that condition, while orgList is
     * always applied.
     */
    private List<Long> adminOrgList = new ArrayList<>(10);
    private List<Long> payRollGroupList = new ArrayList<>(10);
    private List<Long> empGroupList = new ArrayList<>(10);
    private List<Long> laborrelTypeList = new ArrayList<>(10);
    private List<Long> calPeriodList = new ArrayList<>(10);
    // 方案栏目设置
    private List<QFilter> filters = null;
    /**
     * Scheme id from the displayscheme filter field; reportEntryEntities is loaded from it.
     */
    private Long reportSchemeId = null;
    /**
     * Scheme entries that drive both data and columns; alterDisplayColumn removes entries from it,
     * so getColumns then builds fewer columns.
     */
    private DynamicObjectCollection reportEntryEntities = null;
    /**
     * Salary item rows keyed by id as a string, the form left when "item_" is stripped from a
     * column alias.
     */
    private Map<String,DynamicObject> salaryItemDynaMap = new HashMap<String,DynamicObject>();
    /**
     * Common filter on hsas_caltable, set only in simple mode; when null, buildSelectColumn adds
     * no filter fields and filterDataSet is not run.
     */
    private QFilter commfilter = null;
    /**
     * Entries like "alias ASC", in scheme sort order, passed to orderBy after grouping.
     */
    private List<String> orderByColumns = new ArrayList<>(10);
    // 分组栏目
    private List<String> groupColumns = new ArrayList<>(10);
    // 薪酬项目是布尔值的项目
    private List<String> booleanItems = new ArrayList<>(10);
    // 薪酬项目是字符或多行的项目
    private List<String> textItems = new ArrayList<>(10);
    // 薪酬项目是日期的项目
    private List<String> dateItems = new ArrayList<>(10);
    // 薪酬项目是数字的项目
    private List<String> numItems = new ArrayList<>(10);
    // 薪酬项目是金额的项目
    private List<String> calamountItems = new ArrayList<>(10);
    /**
     * Display switches read from the filter; when zero or null values are hidden,
     * alterDisplayColumn runs.
     */
    private boolean isShowTotal = true;
    private boolean isShowZero = true;
    private boolean isShowNull = true;
    /**
     * Added to every select: id for the admin org join, empnumber for per-person grouping, and the
     * item id with its four value columns for the pivot in formatDataSet.
     */
    private static final List<String> MUST_COLUMNS = Lists.newArrayList("id", "personv.empnumber",
            "hsas_caltableentry.salaryitem",TEXTVALUE,DATEVALUE,NUMVALUE,CALAMOUNTVALUE);
    /**
     * Fields a common filter can refer to; each one whose name appears in the filter text is added
     * to the select so the in-memory filter can evaluate it.
     */
    private static final List<String> COMM_FILTERS = Lists.newArrayList("personv.name",
            "salaryfile.number", "entrydate","regulardate","actualquitdate", "empposorgrelv.enterprise.name", "position.name", "empposorgrelv.isprimary",
            "empposorgrelv.postype.name","laborrelstatus.name", "caltask.name", "calrule.name","paysubject.name", "adminorg.name", "taxunit.name");
    // 以下变量用于统计每一步的耗时
    private List<String> times = new ArrayList<>();
    /**
     * End time of the previous step, moved forward by addTime so each entry holds the time since
     * the step before.
     */
    private Date lastTime = new Date();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS");

    /**
     * Appends the elapsed milliseconds since the last call under the given step name, and prints
     * the whole list each time the name contains "end".
     */
    private void addTime(String step){
        Date now = new Date();
        times.add("lasTime:"+sdf.format(lastTime)+";nowTime:"+sdf.format(now)+";step"+step+";usetime:"+(now.getTime()-lastTime.getTime()));
        lastTime = now;
        if(step.contains("end")){
            System.out.println(times);
        }
    }
    /**
     * Reads all parameters into instance state first, because buildDataSet and the methods it
     * calls depend on the lists and flags that handleReportQueryParam sets.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable {
        addTime("query.handleReportQueryParam begin");
        // 处理查询参数
        handleReportQueryParam(reportQueryParam);
        addTime("query.handleReportQueryParam end..");

        // 构建报表数据源
        addTime("query.resultDataSet begin");
        DataSet resultDataSet = buildDataSet();
        addTime("query.resultDataSet end..");
        return resultDataSet;
    }

    /**
     * Appends the sequence, scheme, currency and rowtype columns to the base columns; needs
     * reportEntryEntities from query, since assembleColumns reads its size.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> reportColumns = super.getColumns(columns);
        assembleColumns(reportColumns, reportEntryEntities);
        return reportColumns;
    }

    /**
     * Mode "1" reads the quick filter fields and the common filter; any other mode takes the
     * QFilters built by the filter panel and uses them as they are.
     */
    private void handleReportQueryParam(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        openWay = filterInfo.getString("openway");
        if(openWay.equals("1")){
            // 简单方式 - 方案查询
            commfilter = filterInfo.getCommFilter().get("hsas_caltable");
            // 日期过滤
            setDate(filterInfo);
            // 组织
            setListFilter(filterInfo,orgList,"org");
            // 人事组织
            setListFilter(filterInfo,adminOrgList,"muladminorgval");
            // 员工分组
            setListFilter(filterInfo,empGroupList,"empgroup");
            // 薪资核算组
            setListFilter(filterInfo,payRollGroupList,"payrollgroup");
            // 劳动关系类型
            setListFilter(filterInfo,laborrelTypeList,"laborreltype");
        }else{
            // 高级方式通过过滤器查询
            filters=filterInfo.getQFilters();
        }
        // 币别精度
        calCurrencyPrecision = filterInfo.getDynamicObject("calcurrency").getInt("amtprecision");
        // 获取查询参数
        calCurrency = filterInfo.getLong("calcurrency");
        // 是否显示汇总行
        isShowTotal = filterInfo.getBoolean("isshowtotal");
        // 是否显示零值列
        isShowZero = filterInfo.getBoolean("isshowzero");
        // 是否显示空值列
        isShowNull = filterInfo.getBoolean("isshownull");

        // 方案
        reportSchemeId = filterInfo.getLong("displayscheme");
        // The scheme entries must be loaded before the two calls below: the first loads salary
        // item metadata for captions and scales, and the second sorts the entries into the group,
        // sort and item-type lists.
        reportEntryEntities = SalaryRptService.queryRptDisplaySchemeObj(reportSchemeId).getDynamicObjectCollection(ENTRYENTITY);
        setListFilter(reportEntryEntities);
        setColumns(reportEntryEntities);
    }

    /**
     * Period modes: "A" keeps the two belonging dates, "B" turns the start and end periods into
     * month bounds, "C" collects chosen calculation period ids, and any other value adds no date
     * condition.
     */
    private void setDate(FilterInfo filterInfo){
        // 获取期间
        period = filterInfo.getString("period");
        switch (period) {
            case "A":
                // 所属期间
                belongStartDate = filterInfo.getDate(BELONGSTARTDATE);
                belongEndDate = filterInfo.getDate(BELONGENDDATE);
                break;
            case "B":
                // 期间段
                // 所属开始期间
                startPeriod = SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("startperiod"),0);
                // 所属结束期间
                endPeriod = SalaryRptUtils.getMonthFirstDay(filterInfo.getDate("endperiod"),1);
                break;
            case "C":
                setListFilter(filterInfo,calPeriodList,"calperiod");
                break;
            default:
                break;
        }
    }

    /**
     * Columns whose isdimension is "1" become group keys; aliases containing "item_" are salary
     * item columns and are put in lists by fieldtype.
     */
    private void setColumns(DynamicObjectCollection entryEntities) {
        for (DynamicObject obj : entryEntities) {
            String isDimension = obj.getString("isdimension");
            String alias = obj.getString("fieldalias");
            String type = obj.getString("fieldtype");
            if ("1".equals(isDimension)) {
                groupColumns.add(alias);
            }
            // 薪酬项目栏目特殊处理
            if (alias!=null && alias.contains("item_")) {
                switch (type){
                    // Boolean items also go into textItems, so they are pivoted as text and later
                    // mapped to the yes or no label in formatDataSet.
                    case "boolean":
                        booleanItems.add(alias);
                        textItems.add(alias);
                        break;
                    case "text":
                        textItems.add(alias);
                        break;
                    case "date":
                        dateItems.add(alias);
                        break;
                    // Integer and decimal items share numItems, so both are summed; types other
                    // than those listed are not put in any item list.
                    case "integer":
                        numItems.add(alias);
                        break;
                    case "decimal":
                        numItems.add(alias);
                        break;
                    case "amount":
                        calamountItems.add(alias);
                        break;
                    default:
                        break;
                }
            }
        }

        // 只保存排序的栏目
        orderByColumns = entryEntities.stream()
                .filter(entry -> !"0".equals(entry.getString("sort")))
                .sorted(Comparator.comparingInt(entry -> entry.getInt("sort")))
                .map(entry -> entry.getString("fieldalias") + " " +
                        (entry.getInt("sorttype") == 1 ? "ASC" : "DESC"))
                .collect(Collectors.toList());
    }

    /**
     * rawDataSet holds one row per group combination and person; copies go to the grouping and the
     * display check so the raw set is still available for the total row.
     */
    private DataSet buildDataSet() {
        //1. 从Set里面过滤构建原始数据集
        addTime("query.buildDataSet.queryRawTableSet begin");
        DataSet rawDataSet = queryRawTableSet();
        addTime("query.buildDataSet.queryRawTableSet end..");

        //2. 以分组栏目分组返回结果数据集
        addTime("query.buildDataSet.groupDataSet begin");
        DataSet resultDataSet = groupDataSet(rawDataSet.copy());
        addTime("query.buildDataSet.groupDataSet end..");

        // Runs only when zero or empty columns are to be hidden; it changes only the scheme
        // entries, so hidden columns stay in the data but get no grid column.
        if(!isShowZero || !isShowNull){
            addTime("query.buildDataSet.alterDisplayColumn begin");
            // 调整展示列--去除不展示的列--放在返回列之前
            alterDisplayColumn(resultDataSet.copy());
            addTime("query.buildDataSet.alterDisplayColumn end..");
        }

        // 添加行类型，并用累计值生成序号
        resultDataSet = resultDataSet.addField("1","rowtype");
        resultDataSet = resultDataSet.addField("1","number").addBalanceField("number","balance");
        resultDataSet = resultDataSet.addField("cast(balance as string)","seq");
        resultDataSet = resultDataSet.removeFields(new String[]{"number"}).removeFields(new String[]{"balance"});

        // 是否需要显示合计行
        if (isShowTotal) {
            addTime("query.buildDataSet.buildTotalRow begin");
            // 构建合计行的记录--总计行
            DataSet totalRow = buildTotalRow(rawDataSet);
            addTime("query.buildDataSet.buildTotalRow end..");
            totalRow = totalRow.addField("2","rowtype");
            totalRow = totalRow.addField("'"+ResManager.loadKDString("总计","SalarySumQueryRpt_1","swc-hsas-report")+"'","seq");
            addTime("query.buildDataSet.union begin");
            resultDataSet = totalRow.union(resultDataSet);
            addTime("query.buildDataSet.union end..");
        }
        // 增加币别显示
            resultDataSet = resultDataSet.addField(String.valueOf(calCurrency),CURRENCY);
        return resultDataSet;
    }
    /**
     * 删除不需要显示的栏目
     */
    private void alterDisplayColumn(DataSet dataSet){
        GroupbyDataSet groupDataSet = dataSet.groupBy();
        numItems.forEach(item -> groupDataSet.sum(item));
        calamountItems.forEach(item -> groupDataSet.sum(item));
        //日期类型不一定选一个所以case when来
        dateItems.forEach(item -> groupDataSet.sum("case when "+item+" is null then 0 else 1 end ",item));
        textItems.forEach(item -> groupDataSet.sum("case replace("+item+",' ','') when '' then 0 when null then 0 else 1 end ",item));
        dataSet = groupDataSet.finish();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        //空值列或零值列的字段集合
        Set<String> nullOrZeroColumns = new HashSet<String>(fieldNames.length);
        Set<String> numFields = numItems.stream().collect(Collectors.toSet());
        calamountItems.forEach(obj->numFields.add(obj));
        Set<String> textFields = dateItems.stream().collect(Collectors.toSet());
        textItems.forEach(obj->textFields.add(obj));

        for (Row row : dataSet) {
            for (int i = 0; i < fieldNames.length; i++) {
                String field = fieldNames[i];
                //处理null
                BigDecimal fieldValue = row.getBigDecimal(field)==null ? BigDecimal.ZERO: row.getBigDecimal(field);
                if (fieldValue.compareTo(BigDecimal.ZERO)==0) {
                    //如果含有数字栏目并且不显示零值
                    if(!isShowZero && numFields.contains(field)){
                        nullOrZeroColumns.add(field);
                    }
                    //如果含有文本栏目并且不显示空值
                    if(!isShowNull && textFields.contains(field)){
                        nullOrZeroColumns.add(field);
                    }
                }
            }
        }
        //删除不展示的字段
        if(nullOrZeroColumns.size()>0){
            DynamicObjectCollection removeObjs = new DynamicObjectCollection();
            for (DynamicObject dyObject : reportEntryEntities) {
                if (nullOrZeroColumns.contains(dyObject.getString("fieldalias"))) {
                    removeObjs.add(dyObject);
                }
            }
            reportEntryEntities.removeAll(removeObjs);
        }
    }

    /**
     * addMustColumns adds the value columns to selectColumns as well, so formatDataSet must later
     * exclude them from its group keys.
     */
    private DataSet queryRawTableSet() {
        // 构建参数
        List<QFilter> qFilters = buildQueryFilter();

        //从hsas_caltable取得所有栏目
        Set<String> selectColumns = buildSelectColumn();
        String select = addMustColumns(selectColumns);

        //获取初步的数据集合：每个薪酬项目一条
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "hsas_caltable", select,
                qFilters.toArray(new QFilter[0]), "");

        //同时有核算任务行政组织和行政组织栏目时，单独查询核算任务行政组织再关联
        if((selectColumns.contains("caltask.adminorg.number") || selectColumns.contains("caltask.adminorg.name")) &&
           (selectColumns.contains("adminorg.number") || selectColumns.contains("adminorg.name"))){
            dataSet = handleAdminorg(selectColumns, qFilters, dataSet);
        }
        
        //过滤数据集合
        if(commfilter!=null){
            dataSet = filterDataSet(dataSet);
        }
        //格式化数据集合：合并多条为一条
        dataSet = formatDataSet(dataSet,selectColumns);

        //按分组栏目和工号分组，用于人数统计
        Set<String> groupByPerson = new LinkedHashSet<>(groupColumns);
        groupByPerson.add(EMPNUMBER);
        GroupbyDataSet groupByPersonData = dataSet.groupBy(groupByPerson.toArray(new String[groupByPerson.size()]));
        numItems.forEach(item -> groupByPersonData.sum(item));
        calamountItems.forEach(item -> groupByPersonData.sum(item));
        dataSet = groupByPersonData.finish();
        return dataSet;
    }

    /**
     * The two task admin org fields are taken out of the set for the left side, so the join output
     * holds them once, from orgDataSet; they are added back so formatDataSet still groups by them.
     */
    private DataSet handleAdminorg(Set<String> selectColumns, List<QFilter> qFilters, DataSet dataSet){
        DataSet orgDataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(), "hsas_caltable", "id,caltask.adminorg.number,caltask.adminorg.name",
                qFilters.toArray(new QFilter[0]), "");
        //不需要的删除
        selectColumns.remove("caltask.adminorg.number");
        selectColumns.remove("caltask.adminorg.name");
        JoinDataSet join = dataSet.join(orgDataSet);
        dataSet = join.on("id", "id").select(selectColumns.toArray(new String[selectColumns.size()]),new String[]{"caltask.adminorg.number","caltask.adminorg.name"}).finish();
        //处理后填回去
        selectColumns.add("caltask.adminorg.number");
        selectColumns.add("caltask.adminorg.name");
        return dataSet;
    }

    /**
     * Turns the common filter's SQL text into a DataSet filter expression by renaming fields and
     * rewriting date, boolean and null literals.
     */
    private DataSet filterDataSet(DataSet dataSet){
        String whereSql = commfilter.toString();
        // 处理字段
        whereSql= replaceFiled(whereSql);
        //空日期的过滤条件转为null判断，再将日期转为字符串比较
        whereSql = whereSql.replaceAll("(actualquitdate >= '1800-01-01 00:00:00' AND actualquitdate < '1800-01-02 00:00:00')", "actualquitdate = null");
        whereSql =whereSql.replaceAll("(entrydate >= '1800-01-01 00:00:00' AND entrydate < '1800-01-02 00:00:00')", "entrydate = null");
        whereSql =whereSql.replaceAll("(regulardate >= '1800-01-01 00:00:00' AND regulardate < '1800-01-02 00:00:00')", "regulardate = null");
        // Date fields are compared as formatted strings, so date literals in the filter are
        // matched as text.
        whereSql = whereSql.replaceAll("entrydate", "to_char(entrydate,'yyyy-MM-dd HH:mm:ss')");
        whereSql = whereSql.replaceAll("actualquitdate", "to_char(actualquitdate,'yyyy-MM-dd HH:mm:ss')");
        whereSql = whereSql.replaceAll("regulardate", "to_char(regulardate,'yyyy-MM-dd HH:mm:ss')");
        //替换布尔值过滤
        whereSql =whereSql.replaceAll("'true'","true");
        whereSql =whereSql.replaceAll("'false'","false");
        whereSql =whereSql.replaceAll("'null'","null");
        // 出现null ''--替换掉,影响报错
        whereSql =whereSql.replaceAll("null ''","null");
           dataSet = dataSet.filter(whereSql);
        return dataSet;
    }

    /**
     * The rows' own field list is used as the select text, and for each text item a 0/1 flag
     * column named after the item marks the rows of that salary item.
     */
    private DataSet formatDataSet(DataSet dataSet,Set<String> selectColumns){
        // 处理join后的栏目
        StringBuilder addItemColumns = new StringBuilder();
        addItemColumns.append(dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", ""));
        // 为文本项目添加标记列，分组时按标记取文本值
        textItems.forEach(item -> addItemColumns.append(", case when hsas_caltableentry.salaryitem = ").append(item.replace("item_","")).append(" then 1 else 0 end ")
                .append(item));
        dataSet = dataSet.select(addItemColumns.toString());

        // 移除薪酬项目的分组
        List<String> notSalaryColumns = selectColumns.stream()
                .filter(column -> !column.equals(SALARYITEM) &&
                        !column.equals(CALAMOUNTVALUE) &&
                        !column.equals(DATEVALUE) && !column.equals(TEXTVALUE) && !column.equals(NUMVALUE))
                .collect(Collectors.toList());
        // Grouping by every selected non-value column collapses a record's item rows into one row.
        // For item_1001, rows (1001, 500) and (1002, 30) give 500 and null in the case expression,
        // so max returns 500. maxP gets the flag column and TEXTVALUE for each text item.
        GroupbyDataSet groupSet = dataSet.groupBy(notSalaryColumns.toArray(new String[notSalaryColumns.size()]));
        numItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = "+item.replace("item_","")+" then "+NUMVALUE+" end ",item));
        calamountItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = "+item.replace("item_","")+" then "+CALAMOUNTVALUE+" end ",item));
        dateItems.forEach(item -> groupSet.max("case when hsas_caltableentry.salaryitem = "+item.replace("item_","")+" then "+DATEVALUE+" end ",item));
        textItems.forEach(item -> groupSet.maxP(item, TEXTVALUE,item));
        dataSet = groupSet.finish();
        // 获取栏目
        String colums=dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", "");

        // Boolean items hold '1' for true, so the select turns '1' into the localized yes label
        // and anything else into no. The word-boundary pattern stops item_12 from matching inside
        // item_123.
        String yes =ResManager.loadKDString("是","SalarySumQueryRpt_3","swc-hsas-report");
        String no =ResManager.loadKDString("否","SalarySumQueryRpt_4","swc-hsas-report");
        for(String item : booleanItems){
            String newcolums = "case "+item+" when '1' then '"+yes+"' else '"+no+"' end "+item;
            colums=colums.replaceAll("\\b"+item+"\\b",newcolums);
        }
        dataSet = dataSet.select(colums);
        return dataSet;
    }

    // 计算总合计值
    private DataSet calTotalValue(DataSet rawSet) {
        GroupbyDataSet groupDataSet = rawSet.groupBy();
        numItems.forEach(item -> groupDataSet.sum(item));
        calamountItems.forEach(item -> groupDataSet.sum(item));
        return groupDataSet.finish();
    }

    // 计算总人数
    private BigDecimal calTotalPerson(DataSet rawSet) {
        BigDecimal totalPerson = BigDecimal.ZERO;
        GroupbyDataSet groupDataSet = rawSet.groupBy(new String[]{EMPNUMBER});
        DataSet sumDataSet = groupDataSet.finish();
        groupDataSet = sumDataSet.groupBy();
        sumDataSet = groupDataSet.count().finish();
        for (Row row : sumDataSet) {
            totalPerson = totalPerson.add(row.getBigDecimal(0));
        }
        return totalPerson;
    }

    // 构建合计行的记录
    private DataSet buildTotalRow(DataSet rawDataSet) {
        addTime("query.buildDataSet.buildTotalRow.calTotalValue begin");
        // 计算总合计值
        DataSet totalValueSet = calTotalValue(rawDataSet.copy());
        addTime("query.buildDataSet.buildTotalRow.calTotalValue end..");
        
        addTime("query.buildDataSet.buildTotalRow.calTotalPerson begin");
        // 计算总人数
        BigDecimal totalPerson = calTotalPerson(rawDataSet);
        addTime("query.buildDataSet.buildTotalRow.calTotalPerson end..");

        // 将总人数加到totalValueSet最后一个字段
        // 总合计行的记录
        int groupSize = groupColumns.size();
        int numSize = numItems.size();
        int calamountSize = calamountItems.size();
        int totalSize = groupSize + numSize + calamountSize;
        String[] selectParam = new String[totalSize + 1];
        // 将groupColumns, numItems,calamountItems组装成数组写入selectParam
        for (int i = totalSize; i >= 0; i--) {
            if (i == totalSize) {
                selectParam[i] = totalPerson + " " + PERSONNUM;
            } else if (i >= groupSize + numSize && i < totalSize) {
                selectParam[i] = calamountItems.get(i - groupSize - numSize);
            } else if (i >= groupSize && i < totalSize - calamountSize) {
                selectParam[i] = numItems.get(i - groupSize);
            } else {
                selectParam[i] = "null " + groupColumns.get(i);
            }
        }
        addTime("query.buildDataSet.buildTotalRow.select begin");
        DataSet totalRow = totalValueSet.select(selectParam);
        addTime("query.buildDataSet.buildTotalRow.select end..");
        return totalRow;
    }

    // 以分组栏目分组返回结果数据集
    private DataSet groupDataSet(DataSet rawDataSet) {
        addTime("query.buildDataSet.groupDataSet.groupBy begin");
        GroupbyDataSet groupData = rawDataSet.groupBy(groupColumns.toArray(new String[groupColumns.size()]));
        addTime("query.buildDataSet.groupDataSet.groupBy end..");
        
        addTime("query.buildDataSet.groupDataSet.forEachnumItems begin");
        numItems.forEach(item -> groupData.sum(item));
        addTime("query.buildDataSet.groupDataSet.forEachnumItems end..");
        addTime("query.buildDataSet.groupDataSet.forEachcalamountItems begin");
        calamountItems.forEach(item -> groupData.sum(item));
        addTime("query.buildDataSet.groupDataSet.forEachcalamountItems end..");
        // 人数统计
        addTime("query.buildDataSet.groupDataSet.count begin");
        groupData.count(PERSONNUM);
        addTime("query.buildDataSet.groupDataSet.count end..");

        addTime("query.buildDataSet.groupDataSet.finish begin");
        DataSet data = groupData.finish();
        addTime("query.buildDataSet.groupDataSet.finish end..");
        
        addTime("query.buildDataSet.groupDataSet.orderBy begin");
        data = data.orderBy(orderByColumns.toArray(new String[orderByColumns.size()]));
        addTime("query.buildDataSet.groupDataSet.orderBy end..");
        return data;
    }

    /**
     * Date and text item aliases are removed because their values come from the pivot in
     * formatDataSet and not from a field of the entity.
     */
    private Set<String> buildSelectColumn() {
        Set<String> selectColumns = new LinkedHashSet<>(groupColumns);
        //排除日期和文本薪酬项目栏目
        dateItems.forEach(item -> selectColumns.remove(item));
        textItems.forEach(item -> selectColumns.remove(item));
        if(commfilter==null){
            return selectColumns;
        }
        // 获取过滤
        String sqlWhere = commfilter.toString();
        // 处理字段
        sqlWhere= replaceFiled(sqlWhere);
        // 补充过滤条件中用到的字段
         COMM_FILTERS.stream()
                .filter(sqlWhere::contains)
                .filter(field -> !selectColumns.contains(field))
                .forEach(field -> selectColumns.add(field));
        return selectColumns;
    }

    /**
     * Maps field paths as they appear in the common filter to the versioned paths of the queried
     * entity; both the select and the in-memory filter use the renamed names.
     */
    private String replaceFiled(String sqlWhere) {
        // 将过滤条件中的字段替换为查询实体中的字段
        sqlWhere = sqlWhere.replaceAll("person.name", "personv.name");
        sqlWhere = sqlWhere.replaceAll("empposorgrel.isprimary", "empposorgrelv.isprimary");
        sqlWhere = sqlWhere.replaceAll("empposorgrel.postype.name", "empposorgrelv.postype.name");
        sqlWhere = sqlWhere.replaceAll("enterprise.name", "empposorgrelv.enterprise.name");
        return sqlWhere;
    }

    /**
     * Adds the must columns to the caller's set and turns it into a select list by stripping the
     * brackets of Set.toString, so [a, b] becomes "a, b".
     */
    private String addMustColumns(Set<String> selectColumns){
        // 必选列没有再加上
        MUST_COLUMNS.stream()
                .filter(field -> !selectColumns.contains(field))
                .forEach(field -> selectColumns.add(field));
        return selectColumns.toString().replace("[","").replace("]","");
    }

    /**
     * Both modes add calmainid = 0. In advanced mode that condition is appended to the list taken
     * from the filter, and that same list is returned.
     */
    private List<QFilter> buildQueryFilter() {
        // 默认查询条件：calmainid为0
        QFilter defaultFilter = new QFilter("calmainid", "=", 0L);
        //拼装过滤条件--快速模式
        if(openWay.equals("1")){
            // 构建过滤参数
            QFilter qFilter = new QFilter("calcurrency.id", "=",calCurrency);
            // 按期间筛选方式过滤
            switch (period) {
                // Keeps records whose belonging range overlaps the chosen one: for 2024-03-01 to
                // 2024-03-31, a record from 2024-02-15 to 2024-03-10 passes because its start is
                // on or before the end and its end is on or after the start.
                case  "A" ->{
                    // 所属期间筛选方式为“期间”
                    qFilter.and(BELONGSTARTDATE, "<=", belongEndDate);
                    qFilter.and(BELONGENDDATE, ">=", belongStartDate);
                }
                case "B" ->{
                    // 所属期间筛选方式为“期间段”
                    qFilter.and(BELONGPERIOD, ">=", startPeriod);
                    qFilter.and(BELONGPERIOD, "<", endPeriod);
                }
                case  "C"  ->
                        qFilter.and("calperiod", "in",calPeriodList);
                default -> {
                    // ignore
                }
            }
            // 组织
            qFilter.and("org.id", "in", orgList);
            //人事组织
            if (!adminOrgList.isEmpty()) {
                qFilter.and("department.id", "in", adminOrgList);
            }
            // Users other than the super user are limited to the admin orgs and employee groups
            // their permission on the sum report allows.
            Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
            if (!isSuperUser) {
                // 非超级用户按权限取行政组织
                Set<Long> adminOrgIds = HSASPermissionServiceHelper
                        .getAdminOrgSetByPermItem("hsas_salarysumrpt");
                qFilter.and("adminorg.id", "in", adminOrgIds);
            }
            // 员工分组
            if (!empGroupList.isEmpty()) {
                qFilter.and("salaryfilev.empgroup.id", "in", empGroupList);
            }else {
                // 未选择员工分组时按权限取员工分组
                List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
                if (!isSuperUser) {
                    Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salarysumrpt");
                    empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item)).collect(Collectors.toList());
                }
                qFilter.and("salaryfilev.empgroup.id", "in", empGroupIds);
            }
            //薪资核算组
            if (!payRollGroupList.isEmpty()) {
                qFilter.and("payrollgroup.id", "in", payRollGroupList);
            }
            // 劳动关系类型
            if(!laborrelTypeList.isEmpty()){
                qFilter.and("laborreltype.id", "in", laborrelTypeList);
            }
            // 加上默认过滤条件
            qFilter.and(defaultFilter);
            return Lists.newArrayList(qFilter);
        }else{
            // 高级方式：在过滤器条件上追加默认过滤条件
            filters.add(defaultFilter);
            return filters;
        }
    }

    /**
     * Item ids come from aliases that start with "item_", so "item_123" gives 123; a non-numeric
     * suffix makes Long.valueOf throw NumberFormatException. The loaded items give captions and
     * scales when columns are built.
     */
    private void setListFilter(DynamicObjectCollection entryentities){
        List<Long> salaryItemIds = entryentities.stream()
                .filter(entryObj -> entryObj.getString("fieldalias").startsWith("item_"))
                .map(entryObj ->  entryObj.getString("fieldalias").replace("item_", ""))
                .map(Long::valueOf)
                .collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", salaryItemIds);
        // 以下代码为薪酬项目的展示栏目做准备，以便后续处理
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItemColl = serviceHelper.queryColl("id, salaryitemtype.name, name, dataprecision.scale, dataround.number",new QFilter[] { filter }, "salaryitemtype, number");
        SalaryRptService.forEach(salaryItemColl, (index, salaryItem) -> salaryItemDynaMap.put(salaryItem.getString("id"), salaryItem));
    }
    // 获得过滤项的id列表：为过滤准备
    private void setListFilter(FilterInfo filterInfo, List<Long> list, String key) {
        FilterItemInfo filterItemInfo = filterInfo.getFilterItem(key);
        if (filterItemInfo != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) filterItemInfo.getValue();
            if (!CollectionUtils.isEmpty(collection)) {
                List<Long> idList = collection.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                list.addAll(idList);
            }
        }
    }

    /**
     * The sequence column comes first, then the scheme columns in entry order, then the hidden
     * currency and rowtype columns.
     */
    private void assembleColumns(List<AbstractReportColumn> reportColumns, DynamicObjectCollection entryentities) {
        // --------- 序号栏目 ----------------
        ReportColumn seqColumn = createRptColumn(new LocaleString(" "), "seq", "60px", true, "center", "SPECIAL");
        seqColumn.setFieldType("text");
        // 列显示
        seqColumn.setHide(false);
        reportColumns.add(seqColumn);

        // -----------从方案中取栏目------------------------------
        // 组合栏目
        ReportColumnGroup group = null;
        Map<String, ReportColumnGroup> columnGroupMap = new HashMap<>(entryentities.size());
        for (DynamicObject entryObj : entryentities) {
            String secondaryHeader = entryObj.getString("secondaryheader");
            // A header group is added to the grid when its first entry is met, and later entries
            // with the same header join it even if they are not next to each other; entries with
            // an empty header go to the top level.
            group = columnGroupMap.get(secondaryHeader);
            if (SWCStringUtils.isNotEmpty(secondaryHeader)) {
                if (group == null) {
                    group = new ReportColumnGroup();
                    group.setCaption(new LocaleString(secondaryHeader));
                    reportColumns.add(group);
                }
            }
            if (group != null) {
                group.getChildren().add(createReportColumn(entryObj));
                columnGroupMap.put(secondaryHeader, group);
            } else {
                reportColumns.add(createReportColumn(entryObj));
            }
        }

        // -----------计算货币---------
        ReportColumn currencyColumn = createRptColumn(SalaryRptHelper.getCurrencyLocal(), CURRENCY, "120px", false, "default",
                "currency");
        currencyColumn.setFieldType(CURRENCY);
        currencyColumn.setEntityId("bd_currency");
        // 列默认隐藏
        currencyColumn.setHide(true);
        reportColumns.add(currencyColumn);

        // ---------行类型：区分总计行和普通行-------
        ReportColumn typeColumn = createRptColumn(new LocaleString("rowtype"), "rowtype", "120px", false, "default", "text");
        typeColumn.setFieldType("text");
        // 列默认隐藏
        typeColumn.setHide(true);
        reportColumns.add(typeColumn);
    }

    /**
     * 组装单个标准列
     */
    private ReportColumn createReportColumn(DynamicObject entryObj)  {
        String displayName = entryObj.getString("displayname");
        String fieldName = entryObj.getString("fieldname");
        String fieldVal = entryObj.getString("fieldalias");
        String caption = SWCStringUtils.isNotEmpty(displayName) ? displayName : fieldName;
        if(fieldVal.contains("item_")){
            // 薪酬项目栏目取项目名称
            DynamicObject item = salaryItemDynaMap.get(fieldVal.replaceAll("item_", ""));
            if(item!=null) {
                caption = item.getString("name");
            }
        }else{
            // 非薪酬项目栏目取字段名称
            QueryColumnEntity fieldAttr = SalaryRptService.getFieldAliasAtt(fieldVal);
            if(fieldAttr!=null) {
                caption = fieldAttr.getSelectFieldLocalName();
            }
        }
        String columnWidth = entryObj.getString("columnwidth");
        String alignment = entryObj.getString("alignment");
        String fieldType = entryObj.getString("fieldtype");
        boolean freeze = entryObj.getBoolean("freeze");
        return createRptColumn(new LocaleString(caption), fieldVal, columnWidth, freeze, alignment, fieldType);
    }

    /**
     * Numeric columns show zeros, and item columns take their scale from the salary item's
     * precision. Amount columns use the currency precision and the currency field, date columns
     * are dates only for salary items, and any other type, boolean included, is shown as text.
     */
    private ReportColumn createRptColumn(LocaleString caption, String fieldVal, String columnWidth, boolean freeze, String alignment, String fieldType) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setCaption(caption);
        reportColumn.setFieldKey(fieldVal);
        switch (fieldType){
            case "text" -> reportColumn.setFieldType("text");
            case "decimal" ->
            {
                reportColumn.setFieldType("decimal");
                reportColumn.setZeroShow(true);
                DynamicObject salaryItem = salaryItemDynaMap.get(fieldVal.replace("item_", ""));
                if(salaryItem!=null) {
                    reportColumn.setScale(salaryItem.getInt("dataprecision.scale"));
                }
            }
            case "date" -> {
                if(!fieldVal.startsWith("item_")) {
                    // 非薪酬项目的日期栏目按文本显示
                    reportColumn.setFieldType("text");
                } else{
                    // 薪酬项目的日期栏目按日期显示
                    reportColumn.setFieldType("date");
                }
            }
            case "integer" -> {
                reportColumn.setFieldType("integer");
                reportColumn.setZeroShow(true);
                DynamicObject salaryItem = salaryItemDynaMap.get(fieldVal.replace("item_", ""));
                if(salaryItem!=null) {
                    reportColumn.setScale(salaryItem.getInt("dataprecision.scale"));
                }
            }
            case "amount" -> {
                reportColumn.setFieldType("amount");
                reportColumn.setCurrencyField(CURRENCY);
                reportColumn.setZeroShow(true);
                reportColumn.setScale(calCurrencyPrecision);
            }
            default -> reportColumn.setFieldType("text");
        }
        reportColumn.setHideSingleColumnRow(false);
        reportColumn.setWidth(new LocaleString(columnWidth));
        reportColumn.setFreeze(freeze);

        ColumnStyle style = new ColumnStyle();
        // 栏目对齐
        style.setTextAlign(alignment);
        reportColumn.setStyle(style);
        // 总人数增加文字提示
        if(fieldVal.equals(PERSONNUM)){
            // Tips
            Tips tip = new Tips();
            tip.setType("text");
            tip.setContent(new LocaleString(ResManager.loadKDString("总计行和每个汇总行都不会重复计算相同计薪人员，"
                    + "导致总计行人数可能小于所有其他行人数之和。", "SalarySumQueryRpt_2", "swc-hsas-report")));
            reportColumn.setCtlTips(tip);
        }
        return reportColumn;
    }
}
