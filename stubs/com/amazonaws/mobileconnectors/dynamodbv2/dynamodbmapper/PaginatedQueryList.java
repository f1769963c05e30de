// Stand-in for the AWS Android SDK DynamoDB mapper: the result of DynamoDBMapper.query, with every page
// already fetched.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.ArrayList;
import java.util.List;

public class PaginatedQueryList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    PaginatedQueryList(List<T> items) {
        super(items);
    }
}
