/*
 * Static helpers for salary report code. They load a report display scheme by id, walk a
 * DynamicObjectCollection while passing each element's zero-based position, look up the column
 * name stored for a query field alias, and give the report date pattern. The private constructor
 * keeps the class from being instantiated.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryrpt.entity.QueryColumnEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 工资报表服务：报表显示方案、查询字段
 */
public final class SalaryRptService {

    private SalaryRptService() {
    }

    // 报表显示方案（含分录entryentity）
    public static DynamicObject queryRptDisplaySchemeObj(Long schemeId) {
        return new SWCDataServiceHelper("hsas_rptdisplayscheme").queryOne(schemeId);
    }

    // 带序号遍历
    public static void forEach(DynamicObjectCollection collection, BiConsumer<Integer, DynamicObject> consumer) {
        for (int index = 0; index < collection.size(); index++) {
            consumer.accept(index, collection.get(index));
        }
    }

    // 字段别名的栏目名称，没有则为null
    public static QueryColumnEntity getFieldAliasAtt(String fieldAlias) {
        DynamicObject[] fields = new SWCDataServiceHelper("hsas_rptqueryfield")
            .query("name", new QFilter[] {new QFilter("fieldalias", "=", fieldAlias)});
        // When several query fields share the alias, only the first returned record's name is
        // used; when there is no match, the method returns null instead of an entity.
        return fields.length == 0 ? null : new QueryColumnEntity(fields[0].getString("name"));
    }

    public static String getDateFormat() {
        return "yyyy-MM-dd";
    }
}
