/*
 * Wraps a column-to-literal map as a key whose equality, ordering and printed form all come from
 * the SQL condition text built from it. This lets it key TreeMaps of rows and also serve as a
 * where clause.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.util.Map;

public class ProjectedTuple implements Comparable {
	
	Map<String,String> name2value = null;
	public ProjectedTuple(Map<String,String> name2value){
		this.name2value = name2value;
		// An empty map would give no condition, so it is refused when the key is built.
		if(name2value.size()==0) {
			throw new AssertionError("Empty Key");
		}
	}
	
	@Override
	public String toString() {
		return condition();
	}
	
	@Override
	public boolean equals(Object o) {
		return compareTo(o)==0;
	}

	@Override
	public int compareTo(Object o) {
		ProjectedTuple cmp = (ProjectedTuple) o;
		return condition().compareTo(cmp.condition());
	}
	
	private String cond = null;
	public String condition() {
		// The condition is cached, so the map must not change after the first call.
		if(cond != null) return cond;

		cond = "";

		for(String name : name2value.keySet()) {
			String val = name2value.get(name);

			if(val == null) {
				cond += name+" is NULL and\n";
			} else {
				cond += name+"="+val+" and\n";
			}
		}
		// Removes the last "and" and line break. For example, A='1' and a null B give "A='1'
		// and\nB is NULL ".
		cond = cond.substring(0, cond.length()-4);
		return cond;
	
	}
}
