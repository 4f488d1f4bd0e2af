// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: rows held in a
// caller's collection, read when the DataSet made from it is used.
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta rowMeta;
    private final Collection<Object[]> coll;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> coll) {
        this.rowMeta = rowMeta;
        this.coll = coll;
    }

    public RowMeta getRowMeta() { return rowMeta; }

    public Collection<Object[]> getCollection() { return coll; }
}
