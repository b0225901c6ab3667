package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

import standin.DataStore;

/**
 * Stand-in for the platform's save service: stores deep copies in the stand-in's store and gives
 * an object without id the next id.
 */
public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        update(objects);
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            update(object);
        }
    }

    public static void update(DynamicObject object) {
        DataStore.put(object);
    }
}
