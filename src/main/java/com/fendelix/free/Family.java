package com.fendelix.free;

/**
 * A GEDCOM FAM record (a row of the families table), the element type of Member.families.
 */
public class Family {
}
