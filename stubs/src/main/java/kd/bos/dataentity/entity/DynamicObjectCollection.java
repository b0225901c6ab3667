package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the platform's collection of entry rows (or of query rows). addNew gives a new row
 * with the next seq.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        row.set("seq", size());
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection();
        for (DynamicObject row : this) {
            copy.add(row.copy());
        }
        return copy;
    }
}
