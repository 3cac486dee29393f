/*
 * Holds one fetched row as an array of values and builds its comparison text and keys from them.
 * Values are rendered as quoted SQL literals. pkValue and fullKey wrap column-to-literal maps in
 * ProjectedTuple so Table can file rows. fullKey follows reference columns into parent tables
 * already loaded and merges in the parents' keys. Each derived value is cached on first use.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tuple implements Comparable{
	Object[] cells;
	Table table;
	Tuple(Table table,ResultSet rs) throws SQLException{
		this.table =  table;
		// Cells are read by position, matching the select list built from the same header map.
		cells = new Object[table.headerPos2Name.size()];
		for(int i=0; i<table.headerPos2Name.size();++i) {
			cells[i] = rs.getObject(i+1);
		}
	}
	@Override
	public int compareTo(Object o) {
		Tuple cmp = (Tuple)o;
		// Ordering and equality use the rendered values text, so rows with equal literals in every
		// column are equal.
		return values().compareTo(cmp.values());
	}
	
	@Override
	public boolean equals(Object obj) {
		return compareTo(obj)==0;
	}
	String vals=null;
	public String values() {
		if(vals != null) return vals;
		StringBuilder ret = new StringBuilder();
		int cnt = -1;
		for(Object value : cells) {
			++cnt;
			if(cnt!=0)ret.append(",");
			if(cnt%5==0) ret.append("\n");
			// A null cell is appended as the text null by StringBuilder.
			ret.append(stringValue(cnt));
		}
		vals = ret.toString();
		return vals;
	}
	public String stringValue(int col) {
		Object cell = cells[col];
		if(cell==null) return null;
		// Dates become day, short month and two-digit year in upper case. Other values use
		// toString with single quotes doubled, e.g. it's becomes 'it''s'. A null cell stays Java
		// null, which ProjectedTuple writes as "is NULL".
		if(cell instanceof Date) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
			return "'"+(sdf.format((Date)cell)).toUpperCase()+"'";
		} else {
			return "'"+cell.toString().replace("'", "''")+"'";
		}
	}
	public String stringValue(String col) {
		Integer pos = table.headerName2Pos.get(col);
		if(pos==null) return null;
		return stringValue(pos);
	}
	
	private ProjectedTuple pkVal = null;
	public ProjectedTuple pkValue() {
		
		if(pkVal!=null) return pkVal;
		
		// A TreeMap keeps key columns in name order, so equal keys give the same condition text.
		Map <String,String> key = new TreeMap<String,String>(); 
		List<String> cols = table.pkColumns();
		for( String col : cols) {
			int i = table.headerName2Pos.get(col);
			key.put(col,stringValue(i));
		}
		pkVal = new ProjectedTuple(key);
		return pkVal;
	}
	
	private Map<String,String> ukVal = null;
	public Map<String, String> semanticKeyValue() {
		if(ukVal!=null) return ukVal;
		ukVal = new TreeMap<String,String>(); 
		List<String> cols = table.ukColumns();
		for(String col : cols) {
			int i = table.headerName2Pos.get(col);
			// Names get the table name as a prefix, so keys merged from parent rows in fullKey
			// stay apart.
			ukVal.put(table.getName()+"."+col,stringValue(i));
		}
		return ukVal;
	}
	
	private ProjectedTuple fullKeyVal = null;
	
	public ProjectedTuple fullKey() {
		if( fullKeyVal != null) return fullKeyVal;
		Map<String,String> key = new TreeMap<String,String>(); 
		// Starts from the semantic key. Then, for each reference column pointing at a loaded,
		// non-empty table, it finds the parent row by the parent's first key column and merges in
		// that row's full key.
		key.putAll(semanticKeyValue()); 
		for(Integer i : table.headerPos2Name.keySet()) {
			String col = table.headerPos2Name.get(i);
			String ref = table.schema.refersTo(col);
			if(ref == null) continue;
			Table parent = table.schema.name2table.get(ref);
			// A column that refers to this same table resolves to this table; a row pointing at
			// itself is skipped below, so the recursion does not loop on it.
			if(ref.equals(table.fullTableName)) parent = table;
			if(parent==null || parent.cardinality()==0) continue;
			
			String strVal = stringValue(i);
			if(strVal != null) {
				Map<String, String> parentKey = new TreeMap<String,String>();
				parentKey.put(parent.pkColumns().get(0), strVal);
				Tuple pRow = parent.pk2row.get(new ProjectedTuple(parentKey));
				// A reference with no matching parent row adds nothing to the key.
				if(pRow==null || pRow == this) continue;
				key.putAll(pRow.fullKey().name2value);
			}
		}
		fullKeyVal = new ProjectedTuple(key);
		return fullKeyVal;
	}
}
