/*
 * Pairs an event, created up front so it starts non-null, with a member id.
 */
package com.fendelix.free;

public class EventMore
{
    Event event = new Event();
    String memberId;
}
