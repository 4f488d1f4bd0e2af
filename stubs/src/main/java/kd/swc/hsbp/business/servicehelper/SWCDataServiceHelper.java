// Stand-in for the SWC base platform (kd.swc.hsbp): queries one entity of the stand-in database into data
// entities named by the select list's output names.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInDatabase;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBys) {
        DataSet dataSet = StandInDatabase.query(entityName, selectFields, filters, orderBys);
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                object.set(names[i], row.get(i));
            }
            collection.add(object);
        }
        return collection;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return queryColl(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    /** The whole record with this id, its references and entry collections included; null when none. */
    public DynamicObject queryOne(Object id) {
        return StandInDatabase.records(entityName).stream()
            .filter(record -> String.valueOf(record.get("id")).equals(String.valueOf(id))).findFirst().orElse(null);
    }
}
