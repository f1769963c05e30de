/*
 * Plain holder for a shared family's id, name and member count.
 */
package com.fendelix.free;

public class FamilyShared {
	
	String id;
	String name;
	int membersCount;
}
