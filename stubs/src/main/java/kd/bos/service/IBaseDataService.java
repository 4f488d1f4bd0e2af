// Stand-in for the Cosmic platform (kd.bos): the base data service.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {

    /** The filter that keeps the base data of entity assigned to the org. */
    QFilter getBaseDataFilter(String entityName, Long orgId);
}
