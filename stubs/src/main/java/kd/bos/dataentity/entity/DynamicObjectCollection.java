// Stand-in for the Cosmic platform (kd.bos): a collection of data entities (an entry, a multi-select value).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
