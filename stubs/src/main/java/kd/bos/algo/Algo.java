// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: makes DataSets from
// inputs. A DataSet made from CollectionInputs reads their collections each time it is used, not when made.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.CollectionInput;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) { this.algoKey = algoKey; }

    public static Algo create(String algoKey) { return new Algo(algoKey); }

    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("Algo(" + algoKey + "): no inputs");
        }
        List<CollectionInput> ins = new ArrayList<>();
        for (Input in : inputs) {
            if (!(in instanceof CollectionInput)) {
                throw new IllegalArgumentException("Algo(" + algoKey + "): unsupported input " + in);
            }
            ins.add((CollectionInput) in);
        }
        return DataSet.lazy(ins.get(0).getRowMeta(), () -> {
            List<Object[]> all = new ArrayList<>();
            ins.forEach(in -> all.addAll(in.getCollection()));
            return all;
        });
    }
}
