// Stand-in for the AWS Android SDK DynamoDB mapper: marks a getter as the table's hash key.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DynamoDBHashKey {
    /** Attribute name; empty means the bean property name. */
    String attributeName() default "";
}
