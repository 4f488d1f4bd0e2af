// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: a source of rows.
package kd.bos.algo;

public interface Input {
}
