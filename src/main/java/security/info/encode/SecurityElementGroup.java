/*
 * Groups child security elements in insertion order; equality and hashing depend only on that
 * list, and getChildren hands out a copy, so only addChild changes the group.
 */
package security.info.encode;

import java.util.ArrayList;
import java.util.List;

/**
 * An object grouping combined security elements.
 */
public class SecurityElementGroup implements SecurityElement {
	private List<SecurityElement> children = new ArrayList<SecurityElement>();

	public boolean equals(Object otherObj) {
		if (otherObj == null) { return false; }
		if (otherObj == this) { return true; }
		// The exact class must match, so an instance of a subclass is never equal to a plain
		// group.
		if (!otherObj.getClass().equals(SecurityElementGroup.class)) { return false; }
		SecurityElementGroup otherGroup = (SecurityElementGroup)otherObj;
		return children.equals(otherGroup.getChildren());
	}
	
	public int hashCode() {
		// Equal child lists give equal hashes, which keeps hashCode consistent with equals.
		return 7 * children.hashCode() + 11;
	}

	public List<SecurityElement> getChildren() {
		return new ArrayList<SecurityElement>(children);
	}

	public void addChild(SecurityElement group) {
		children.add(group);
	}
}
