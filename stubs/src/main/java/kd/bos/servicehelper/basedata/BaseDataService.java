// Stand-in for the Cosmic platform (kd.bos): base data belongs to the org that uses it (useorg).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;

public class BaseDataService implements IBaseDataService {

    @Override
    public QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg.id", "=", orgId);
    }
}
