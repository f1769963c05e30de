// Part of the stubs server (stand-in for the app's outside servers, see StubsServer): plays DynamoDB
// (JSON 1.0 protocol, API 20120810) for the two tables the app uses. Items are kept in memory and saved as
// <store>/dynamodb/<table>.json after each change, so they survive a restart. Signatures are not checked.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DynamoDb {

    /** Reply of one call: HTTP status and JSON body. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Table name → key attributes (hash, then range if any). */
    private static final Map<String, String[]> KEYS = new LinkedHashMap<>();
    /** Table name → global secondary index name → its hash attribute. */
    private static final Map<String, Map<String, String>> INDEXES = new LinkedHashMap<>();
    static {
        KEYS.put("fendelix_families_t1", new String[] {"family_share_id", "to_user_id"});
        KEYS.put("fendelix_users", new String[] {"user_id"});
        Map<String, String> families = new LinkedHashMap<>();
        families.put("to_user", "to_user_id");
        families.put("from_user", "from_user_id");
        INDEXES.put("fendelix_families_t1", families);
        INDEXES.put("fendelix_users", new LinkedHashMap<>());
    }

    private final Path dir;
    /** Table name → item key (JSON of the key attributes) → item. */
    private final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();

    DynamoDb(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        for (String table : KEYS.keySet()) {
            Map<String, Map<String, Object>> items = new LinkedHashMap<>();
            Path file = dir.resolve(table + ".json");
            if (Files.exists(file)) {
                for (Object item : (List<?>) Json.parse(Files.readString(file)))
                    items.put(key(table, asMap(item)), asMap(item));
            }
            tables.put(table, items);
        }
    }

    synchronized Reply call(String target, String body) throws IOException {
        // The operation is the text after the first dot of the target, so
        // "DynamoDB_20120810.PutItem" gives "PutItem"; a target without a dot is taken whole.
        String op = target == null ? "" : target.substring(target.indexOf('.') + 1);
        Map<String, Object> req;
        try {
            req = Json.parseObject(body);
        } catch (IllegalArgumentException e) {
            return error("SerializationException", e.getMessage());
        }
        String table = (String) req.get("TableName");
        Map<String, Map<String, Object>> items = tables.get(table);
        if (items == null)
            return error("ResourceNotFoundException", "Requested resource not found: Table: " + table + " not found");
        try {
            switch (op) {
                // Expected and ConditionExpression are never read, so conditional writes always
                // succeed here, whereas DynamoDB rejects a failed condition with
                // ConditionalCheckFailedException.
                case "PutItem": return putItem(table, items, req);
                case "UpdateItem": return updateItem(table, items, req);
                case "GetItem": return getItem(table, items, req);
                case "DeleteItem": return deleteItem(table, items, req);
                case "Query": return query(table, items, req);
                default: return error("UnknownOperationException", "Operation not played by the stubs server: " + op);
            }
        } catch (IllegalArgumentException e) {
            return error("ValidationException", e.getMessage());
        }
    }

    private Reply putItem(String table, Map<String, Map<String, Object>> items, Map<String, Object> req) throws IOException {
        Map<String, Object> item = asMap(req.get("Item"));
        Map<String, Object> old = items.put(key(table, item), item);
        save(table);
        return ok(returnValues(req, old, item));
    }

    private Reply updateItem(String table, Map<String, Map<String, Object>> items, Map<String, Object> req) throws IOException {
        if (req.containsKey("UpdateExpression"))
            throw new IllegalArgumentException("UpdateExpression is not played by the stubs server; use AttributeUpdates");
        Map<String, Object> keyAttrs = asMap(req.get("Key"));
        // Items are looked up by the JSON text of their key values, so {"N":"1"} and {"N":"1.0"}
        // are two items here, whereas DynamoDB compares numbers by value.
        String key = key(table, keyAttrs);
        Map<String, Object> old = items.get(key);
        Map<String, Object> item = new LinkedHashMap<>(old != null ? old : keyAttrs);
        Object updates = req.get("AttributeUpdates");
        if (updates != null) {
            for (Map.Entry<String, Object> e : asMap(updates).entrySet()) {
                Map<String, Object> update = asMap(e.getValue());
                if ("DELETE".equals(update.get("Action")))
                    item.remove(e.getKey());
                else
                    item.put(e.getKey(), update.get("Value"));
            }
        }
        items.put(key, item);
        save(table);
        return ok(returnValues(req, old, item));
    }

    private Reply getItem(String table, Map<String, Map<String, Object>> items, Map<String, Object> req) {
        Map<String, Object> item = items.get(key(table, asMap(req.get("Key"))));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (item != null)
            reply.put("Item", item);
        return ok(reply);
    }

    private Reply deleteItem(String table, Map<String, Map<String, Object>> items, Map<String, Object> req) throws IOException {
        Map<String, Object> old = items.remove(key(table, asMap(req.get("Key"))));
        save(table);
        return ok(returnValues(req, old, null));
    }

    /** KeyConditions with EQ on the table's hash key, or with IndexName on that index's hash attribute. */
    private Reply query(String table, Map<String, Map<String, Object>> items, Map<String, Object> req) {
        String index = (String) req.get("IndexName");
        // Conditions are not checked against the index's or the table's key attributes, so a
        // condition on any attribute filters items here, whereas DynamoDB rejects a condition on
        // an attribute that is not a key.
        if (index != null && !INDEXES.get(table).containsKey(index))
            throw new IllegalArgumentException("The table does not have the specified index: " + index);
        if (req.containsKey("KeyConditionExpression"))
            throw new IllegalArgumentException("KeyConditionExpression is not played by the stubs server; use KeyConditions");
        Map<String, Object> conditions = asMap(req.get("KeyConditions"));
        List<Object> found = new ArrayList<>();
        // Matches come back in insertion order, all in one reply with no LastEvaluatedKey, whereas
        // DynamoDB sorts by range key and pages large results.
        for (Map<String, Object> item : items.values()) {
            boolean match = true;
            for (Map.Entry<String, Object> c : conditions.entrySet()) {
                Map<String, Object> condition = asMap(c.getValue());
                if (!"EQ".equals(condition.get("ComparisonOperator")))
                    throw new IllegalArgumentException("Only EQ key conditions are played by the stubs server");
                Object wanted = ((List<?>) condition.get("AttributeValueList")).get(0);
                // Only the first value in AttributeValueList is used, and values are compared by
                // their JSON text, so the type and the exact number spelling must both match.
                match &= Json.write(wanted).equals(Json.write(item.get(c.getKey())));
            }
            if (match)
                found.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!"COUNT".equals(req.get("Select")))
            reply.put("Items", found);
        reply.put("Count", (long) found.size());
        reply.put("ScannedCount", (long) found.size());
        return ok(reply);
    }

    private static Map<String, Object> returnValues(Map<String, Object> req, Map<String, Object> old, Map<String, Object> now) {
        Object which = req.get("ReturnValues");
        Map<String, Object> reply = new LinkedHashMap<>();
        // For UPDATED_OLD and UPDATED_NEW the whole item is returned, whereas DynamoDB returns
        // only the attributes the update touched.
        if (old != null && ("ALL_OLD".equals(which) || "UPDATED_OLD".equals(which)))
            reply.put("Attributes", old);
        if (now != null && ("ALL_NEW".equals(which) || "UPDATED_NEW".equals(which)))
            reply.put("Attributes", now);
        return reply;
    }

    /** The item's key as text: the JSON of its key attributes in key order. */
    private static String key(String table, Map<String, Object> item) {
        List<Object> values = new ArrayList<>();
        for (String name : KEYS.get(table)) {
            Object value = item.get(name);
            if (value == null)
                throw new IllegalArgumentException("The provided key element does not match the schema: missing " + name);
            values.add(value);
        }
        return Json.write(values);
    }

    private void save(String table) throws IOException {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, Object> item : tables.get(table).values())
            out.append(out.length() > 1 ? ",\n" : "\n").append(Json.write(item));
        Files.writeString(dir.resolve(table + ".json"), out.append("\n]\n").toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map))
            throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) value;
    }

    private static Reply ok(Map<String, Object> reply) {
        return new Reply(200, Json.write(reply));
    }

    private static Reply error(String type, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("__type", "com.amazonaws.dynamodb.v20120810#" + type);
        reply.put("message", message);
        return new Reply(400, Json.write(reply));
    }
}
