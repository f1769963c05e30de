// Stand-in for the AWS Android SDK DynamoDB mapper: what DynamoDBMapper.query looks for.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

/**
 * Unlike the SDK class, offers no index name, range key condition, filter or limit.
 */
public class DynamoDBQueryExpression<T> {
    private T hashKeyValues;
    private boolean consistentRead = true;

    public T getHashKeyValues() {
        return hashKeyValues;
    }

    public DynamoDBQueryExpression<T> withHashKeyValues(T hashKeyValues) {
        this.hashKeyValues = hashKeyValues;
        return this;
    }

    public boolean isConsistentRead() {
        return consistentRead;
    }

    public DynamoDBQueryExpression<T> withConsistentRead(boolean consistentRead) {
        this.consistentRead = consistentRead;
        return this;
    }
}
