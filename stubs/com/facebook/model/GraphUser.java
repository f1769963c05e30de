// Stand-in for the Facebook Android SDK 3.x: the Graph user returned by Request.newMeRequest.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
