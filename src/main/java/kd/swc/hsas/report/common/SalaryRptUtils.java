/*
 * Static helpers for salary reports: month-start date arithmetic, DataSet field names, converting
 * rounding codes and finding hierarchy depth from a long number.
 */
package kd.swc.hsas.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 工资报表工具
 */
public final class SalaryRptUtils {

    private SalaryRptUtils() {
    }

    // 日期所在月往后months个月的月首日0点
    public static Date getMonthFirstDay(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moving to day 1 at midnight before adding months keeps the day from overflowing. With
        // months = 1, the 31st of a month gives the 1st of the next month, and months = -1 gives
        // the 1st of the previous month.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    // 数据集的字段名（可再添加）
    public static List<String> getSetFields(DataSet dataSet) {
        // Arrays.asList alone is fixed-size, so the ArrayList copy is what lets callers append
        // more names.
        return new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    }

    // 进位方式编码转为BigDecimal进位方式：001四舍五入，002向上，003向下
    @SuppressWarnings("deprecation")
    public static int exchangeDataround(String dataroundNumber) {
        if ("002".equals(dataroundNumber)) {
            return BigDecimal.ROUND_UP;
        }
        if ("003".equals(dataroundNumber)) {
            return BigDecimal.ROUND_DOWN;
        }
        // Any other code, including null and "001", falls back to half-up rounding.
        return BigDecimal.ROUND_HALF_UP;
    }

    // 长编码转为层级：'!'的个数加一
    public static int parseLongNumberToLevel(String longNumber) {
        // For example, "a!b!c" contains two '!' characters and gives level 3; a null argument
        // throws.
        return (int) longNumber.chars().filter(c -> c == '!').count() + 1;
    }
}
