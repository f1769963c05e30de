// Stand-in for the Facebook Android SDK 3.x: HTTP method of a Graph request (null means GET).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
