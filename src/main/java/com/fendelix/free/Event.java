/*
 * Holds one event's date, type, note, place and info; type starts at -1.
 */
package com.fendelix.free;

public class Event
{
    String date;
    int type = -1;
    String note;
    String place;
    String info;
}
