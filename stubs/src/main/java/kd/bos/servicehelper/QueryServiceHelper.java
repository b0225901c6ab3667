package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import standin.DataStore;

/**
 * Stand-in for the platform's query service: each row holds the selected properties or dotted
 * paths under their names as written.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject stored : DataStore.find(entityName, filters)) {
            DynamicObject row = new DynamicObject(null);
            for (String field : selectFields.split(",")) {
                row.set(field.trim(), DataStore.path(stored, field.trim()));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
