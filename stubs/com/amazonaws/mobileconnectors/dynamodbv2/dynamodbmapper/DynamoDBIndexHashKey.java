// Stand-in for the AWS Android SDK DynamoDB mapper: marks a getter as the hash key of a global secondary index.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DynamoDBIndexHashKey {
    /** Attribute name; empty means the name another annotation gives, else the bean property name. */
    String attributeName() default "";

    String globalSecondaryIndexName() default "";
}
