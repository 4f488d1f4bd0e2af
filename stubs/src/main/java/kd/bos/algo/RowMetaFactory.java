// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project.
package kd.bos.algo;

public final class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) { return new RowMeta(names, types); }
}
