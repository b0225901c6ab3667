package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's database: one in-memory store, entity name to rows by id. It keeps
 * deep copies, so what is not saved is not seen.
 */
public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long nextId = 100000L;

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Stores a copy; an object without id gets the next id first. */
    public static synchronized void put(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId++);
        }
        TABLES.computeIfAbsent(object.getEntityName(), name -> new TreeMap<>()).put(object.getLong("id"), object.copy());
    }

    /** Copies of the rows of an entity that pass every filter. */
    public static synchronized List<DynamicObject> find(String entityName, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entityName, new TreeMap<>()).values()) {
            boolean matched = true;
            for (QFilter filter : filters) {
                matched = matched && filter.test(row);
            }
            if (matched) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    /** The value at a property or a dotted path through referenced objects, null when absent. */
    public static Object path(DynamicObject object, String path) {
        Object value = object;
        for (String name : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        return value;
    }
}
