// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: field data types.
package kd.bos.algo;

public enum DataType {
    UnknownType, StringType, BigDecimalType
}
