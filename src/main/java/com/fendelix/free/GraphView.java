package com.fendelix.free;

import java.util.List;

/**
 * This is a special interface that is used by ascendants and descendants graph
 * views to get multi branches of root member.
 */
public interface GraphView {

	/**
	 * In the ascendants view these are the root's children.
	 */
	public List<Member> getUpMembers();

}
