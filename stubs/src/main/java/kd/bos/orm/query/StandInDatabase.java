// Stand-in for the Cosmic platform (kd.bos): the database behind QueryServiceHelper and SWCDataServiceHelper.
// It holds the entities of one JSON data file: { "<entity>": [records...], ..., "user": {...} }. A nested
// object is a reference to base data, an array of objects (or an empty one) an entry collection; yyyy-MM-dd[ HH:mm:ss] strings
// load as dates, whole numbers as Long, other numbers as BigDecimal. Property paths are case-insensitive.
package kd.bos.orm.query;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class StandInDatabase {

    private static JSONObject data = new JSONObject();

    private StandInDatabase() {
    }

    public static void load(Path file) throws IOException {
        load(Files.readString(file));
    }

    public static void load(String json) {
        data = JSON.parseObject(json);
    }

    /** The signed-in user of the data file: superuser, adminorgs, empgroups. */
    public static DynamicObject user() {
        Object user = convert(data.get("user"));
        return user instanceof DynamicObject ? (DynamicObject) user : new DynamicObject();
    }

    /** The records of an entity, each a fresh copy that the caller may change. */
    public static DynamicObjectCollection records(String entity) {
        Object records = convert(data.get(entity));
        return records instanceof DynamicObjectCollection ? (DynamicObjectCollection) records : new DynamicObjectCollection();
    }

    /** A JSON value as the platform holds it: objects as DynamicObject, arrays of objects as collections. */
    public static Object convert(Object json) {
        if (json instanceof JSONObject) {
            DynamicObject object = new DynamicObject();
            ((JSONObject) json).forEach((key, value) -> object.set(key, convert(value)));
            return object;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (array.stream().allMatch(item -> item instanceof JSONObject)) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                array.forEach(item -> collection.add((DynamicObject) convert(item)));
                return collection;
            }
            List<Object> list = new ArrayList<>();
            array.forEach(item -> list.add(convert(item)));
            return list;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof Number) {
            return new BigDecimal(json.toString());
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.toDate(json);
        }
        return json;
    }

    /**
     * Queries an entity: select "path [alias], ...", the filters ANDed (null entries skipped), order
     * "path [asc|desc], ..." (null or empty: file order). A record gives one row per row of an entry
     * collection when any selected, filtered or ordered path goes through it.
     */
    public static DataSet query(String entity, String select, QFilter[] filters, String orderBy) {
        List<String[]> columns = pathList(select);
        List<String[]> orders = pathList(orderBy);
        List<QFilter> conditions = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        columns.forEach(column -> paths.add(column[0]));
        orders.forEach(order -> paths.add(order[0]));
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter);
                    paths.addAll(filter.properties());
                }
            }
        }
        List<Map<String, Object>> contexts = new ArrayList<>();
        for (DynamicObject record : records(entity)) {
            String entry = paths.stream().map(path -> head(path))
                .filter(head -> record.get(head) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> context = new HashMap<>();
                context.put("", record);
                context.put(entry, entryRow);
                if (conditions.stream().allMatch(filter -> filter.test(path -> resolve(context, path)))) {
                    contexts.add(context);
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i);
            Comparator<Map<String, Object>> comparator = Comparator.comparing(context -> resolve(context, order[0]),
                Comparator.nullsFirst(Values::compare));
            contexts.sort("desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        String[] names = columns.stream().map(column -> column[1] == null ? column[0] : column[1]).toArray(String[]::new);
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> context : contexts) {
            rows.add(columns.stream().map(column -> resolve(context, column[0])).toArray());
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, new DataType[names.length]), rows);
    }

    private static List<String[]> pathList(String list) {
        List<String[]> items = new ArrayList<>();
        if (list == null || list.isBlank()) {
            return items;
        }
        for (String item : list.split(",")) {
            String[] words = item.trim().split("\\s+");
            items.add(new String[] {words[0], words.length > 1 ? words[1] : null});
        }
        return items;
    }

    private static String head(String path) {
        return path.split("\\.")[0].toLowerCase(Locale.ROOT);
    }

    /** Walks a path from the record, through its references and the context's entry row; a reference yields its id. */
    private static Object resolve(Map<String, Object> context, String path) {
        String[] parts = path.split("\\.");
        Object value = context.get("");
        for (String part : parts) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(part);
            if (value instanceof DynamicObjectCollection) {
                value = context.get(part.toLowerCase(Locale.ROOT));
            }
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }
}
