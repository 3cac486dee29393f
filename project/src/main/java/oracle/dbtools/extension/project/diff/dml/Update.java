/*
 * Writes the change between two versions of a row as an update statement, or returns empty text
 * when nothing compared differs.
 */
package oracle.dbtools.extension.project.diff.dml;

public class Update {
	Tuple before;
	Tuple after;
	
	public Update(Tuple before, Tuple after) {
		this.before = before;
		this.after = after;
	}
	
	@Override
	public String toString() {
		if(before.equals(after)) return "";
		String ret = "";
		for(Integer c : after.table.headerPos2Name.keySet()) {
			String col = after.table.headerPos2Name.get(c);
			// Key and reference columns are never updated, and ignored DATE columns are skipped.
			// Other columns compare by literal, where null equals only null.
			if(before.table.pkColumns().contains(col)) continue;
			if(before.table.fkColumns().contains(col)) continue;
			
			String type = after.table.headerPos2Type.get(c);
			if("DATE".equals(type) && after.table.ignoreDate(col)) continue;
			
			String valBefore = before.stringValue(col);
			String valAfter = after.stringValue(col);
			if(!(valBefore == valAfter || (valBefore != null && valBefore.equals(valAfter)))) {
				ret += "   "+col+"="+valAfter+",\n";
			}
		}
		if(ret.length()==0) return "";
		// Drops the last comma. The where clause uses the before row's primary key condition, so
		// the row is found by its old key values.
		ret = ret.substring(0,ret.length()-2)+"\n";
		ret += "where "+before.pkValue().condition()+";\n\n";
		return "update "+before.table.fullTableName+"\n set\n"+ret;
	}
}
