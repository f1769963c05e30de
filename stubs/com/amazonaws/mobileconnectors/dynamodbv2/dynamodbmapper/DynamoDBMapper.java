// Stand-in for the AWS Android SDK DynamoDB mapper: maps annotated bean getters/setters to items and
// does the work through the real AmazonDynamoDB client. Attribute types: String -> S; int, long
// (and boxed) -> N. save = UpdateItem (PUT non-null attributes, DELETE null ones); delete =
// DeleteItem by key; query = Query with EQ on the hash key set in the hash-key object: the table's
// hash key, or else a @DynamoDBIndexHashKey, which selects that global secondary index. All result
// pages are read.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the SDK mapper, which also takes a DynamoDBMapperConfig for save behaviour and table
 * names, this one has a single constructor and one fixed way per operation, and every call builds
 * a fresh Model of the class by reflection, so nothing about a class is cached between calls.
 */
public class DynamoDBMapper {
    private final AmazonDynamoDB db;

    public DynamoDBMapper(AmazonDynamoDB dynamoDB) {
        this.db = dynamoDB;
    }

    public void save(Object object) {
        Model model = new Model(object.getClass());
        Map<String, AttributeValueUpdate> updates = new LinkedHashMap<String, AttributeValueUpdate>();
        for (Property p : model.properties) {
            if (p != model.hashKey && p != model.rangeKey) {
                AttributeValue value = p.get(object);
                updates.put(p.name, value != null
                        ? new AttributeValueUpdate().withAction(AttributeAction.PUT).withValue(value)
                        : new AttributeValueUpdate().withAction(AttributeAction.DELETE));
            }
        }
        UpdateItemRequest request = new UpdateItemRequest()
                .withTableName(model.tableName)
                .withKey(model.key(object));
        if (!updates.isEmpty()) {
            request.setAttributeUpdates(updates);
        }
        db.updateItem(request);
    }

    public void delete(Object object) {
        Model model = new Model(object.getClass());
        db.deleteItem(new DeleteItemRequest()
                .withTableName(model.tableName)
                .withKey(model.key(object)));
    }

    /**
     * The SDK's list loads pages lazily as it is iterated; here the loop below fetches every page
     * before returning, so a large result set is held in memory all at once.
     */
    public <T> PaginatedQueryList<T> query(Class<T> clazz, DynamoDBQueryExpression<T> queryExpression) {
        Model model = new Model(clazz);
        T hashKeyObject = queryExpression.getHashKeyValues();
        Property keyProperty = model.hashKey.get(hashKeyObject) != null ? model.hashKey : null;
        String indexName = null;
        for (Property p : model.properties) {
            if (keyProperty == null && p.indexName != null && p.get(hashKeyObject) != null) {
                keyProperty = p;
                indexName = p.indexName;
            }
        }
        if (keyProperty == null) {
            throw new IllegalArgumentException("No hash key value set in the query's hash key object");
        }

        Map<String, Condition> conditions = new HashMap<String, Condition>();
        conditions.put(keyProperty.name, new Condition()
                .withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(keyProperty.get(hashKeyObject)));
        QueryRequest request = new QueryRequest()
                .withTableName(model.tableName)
                .withKeyConditions(conditions)
                .withConsistentRead(indexName == null && queryExpression.isConsistentRead());
        if (indexName != null) {
            request.setIndexName(indexName);
        }

        List<T> results = new ArrayList<T>();
        Map<String, AttributeValue> lastKey = null;
        do {
            request.setExclusiveStartKey(lastKey);
            QueryResult result = db.query(request);
            if (result.getItems() != null) {
                for (Map<String, AttributeValue> item : result.getItems()) {
                    results.add(model.fromItem(clazz, item));
                }
            }
            lastKey = result.getLastEvaluatedKey();
        } while (lastKey != null && !lastKey.isEmpty());
        return new PaginatedQueryList<T>(results);
    }

    /** The mapped getters of a class, with the table's keys. */
    static class Model {
        final String tableName;
        final List<Property> properties = new ArrayList<Property>();
        Property hashKey;
        Property rangeKey;

        Model(Class<?> clazz) {
            DynamoDBTable table = clazz.getAnnotation(DynamoDBTable.class);
            if (table == null) {
                throw new IllegalArgumentException(clazz + " has no @DynamoDBTable");
            }
            tableName = table.tableName();
            for (Method m : clazz.getMethods()) {
                if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
                    Property p = Property.of(clazz, m);
                    if (p != null) {
                        properties.add(p);
                        if (m.isAnnotationPresent(DynamoDBHashKey.class)) {
                            hashKey = p;
                        }
                        if (m.isAnnotationPresent(DynamoDBRangeKey.class)) {
                            rangeKey = p;
                        }
                    }
                }
            }
            if (hashKey == null) {
                throw new IllegalArgumentException(clazz + " has no @DynamoDBHashKey getter");
            }
        }

        Map<String, AttributeValue> key(Object object) {
            Map<String, AttributeValue> key = new LinkedHashMap<String, AttributeValue>();
            for (Property p : new Property[] {hashKey, rangeKey}) {
                if (p != null) {
                    AttributeValue value = p.get(object);
                    if (value == null) {
                        throw new IllegalArgumentException("Null key " + p.name + " in " + object.getClass());
                    }
                    key.put(p.name, value);
                }
            }
            return key;
        }

        <T> T fromItem(Class<T> clazz, Map<String, AttributeValue> item) {
            try {
                Constructor<T> c = clazz.getDeclaredConstructor();
                c.setAccessible(true);
                T object = c.newInstance();
                for (Property p : properties) {
                    AttributeValue value = item.get(p.name);
                    if (value != null) {
                        p.set(object, value);
                    }
                }
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot make a " + clazz + " from " + item, e);
            }
        }
    }

    /** One mapped getter/setter pair. */
    static class Property {
        final String name;
        final Method getter;
        final Method setter;
        /** Global secondary index this property is the hash key of, or null. */
        final String indexName;

        private Property(String name, Method getter, Method setter, String indexName) {
            this.name = name;
            this.getter = getter;
            this.setter = setter;
            this.indexName = indexName;
        }

        static Property of(Class<?> clazz, Method getter) {
            DynamoDBHashKey hash = getter.getAnnotation(DynamoDBHashKey.class);
            DynamoDBRangeKey range = getter.getAnnotation(DynamoDBRangeKey.class);
            DynamoDBAttribute attribute = getter.getAnnotation(DynamoDBAttribute.class);
            DynamoDBIndexHashKey index = getter.getAnnotation(DynamoDBIndexHashKey.class);
            // The SDK maps every getter/setter pair unless it is marked to be ignored; here a
            // getter with none of the four annotations is skipped entirely.
            if (hash == null && range == null && attribute == null && index == null) {
                return null;
            }
            String suffix = getter.getName().substring(3);
            String name = "";
            if (hash != null && name.isEmpty()) name = hash.attributeName();
            if (range != null && name.isEmpty()) name = range.attributeName();
            if (attribute != null && name.isEmpty()) name = attribute.attributeName();
            if (index != null && name.isEmpty()) name = index.attributeName();
            if (name.isEmpty()) {
                name = Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
            }
            String indexName = index != null && !index.globalSecondaryIndexName().isEmpty()
                    ? index.globalSecondaryIndexName() : null;
            Method setter;
            try {
                setter = clazz.getMethod("set" + suffix, getter.getReturnType());
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("No setter for " + getter, e);
            }
            return new Property(name, getter, setter, indexName);
        }

        AttributeValue get(Object object) {
            Object value;
            try {
                value = getter.invoke(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + getter, e);
            }
            if (value == null) {
                return null;
            } else if (value instanceof String) {
                return new AttributeValue().withS((String) value);
            } else if (value instanceof Integer || value instanceof Long) {
                return new AttributeValue().withN(value.toString());
            }
            // The SDK also converts types such as booleans, doubles, dates and sets; this stub
            // throws for anything other than String, Integer or Long.
            throw new IllegalArgumentException("Unsupported type " + getter.getReturnType() + " of " + getter);
        }

        void set(Object object, AttributeValue value) {
            Class<?> type = setter.getParameterTypes()[0];
            Object arg;
            if (type == String.class) {
                arg = value.getS();
            } else if (type == int.class || type == Integer.class) {
                arg = value.getN() != null ? Integer.valueOf(value.getN()) : null;
            } else if (type == long.class || type == Long.class) {
                arg = value.getN() != null ? Long.valueOf(value.getN()) : null;
            } else {
                throw new IllegalArgumentException("Unsupported type " + type + " of " + setter);
            }
            if (arg == null && type.isPrimitive()) {
                return;
            }
            try {
                setter.invoke(object, arg);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot write " + setter, e);
            }
        }
    }
}
