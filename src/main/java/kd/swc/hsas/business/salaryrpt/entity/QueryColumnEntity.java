/*
 * Holds one column name that is set in the constructor and never changed; getFieldAliasAtt builds
 * it from a query field's name.
 */
package kd.swc.hsas.business.salaryrpt.entity;

/**
 * 报表查询字段：字段别名对应的栏目名称
 */
public class QueryColumnEntity {

    private final String selectFieldLocalName;

    public QueryColumnEntity(String selectFieldLocalName) {
        this.selectFieldLocalName = selectFieldLocalName;
    }

    public String getSelectFieldLocalName() {
        return selectFieldLocalName;
    }
}
