// Stand-in for the Cosmic platform (kd.bos): queries an entity into a DataSet, from the stand-in database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInDatabase;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StandInDatabase.query(entityName, selectFields, filters, orderBys);
    }
}
