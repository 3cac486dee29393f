/*
 * Holds the JDBC connection and the listed owner-qualified table names. It loads each listed
 * table, along with the tables its columns refer to, into name2table. refersTo maps a column name
 * to the table it points at, and ownersList gives numeric owner ids for row filters. Both are
 * computed once and cached.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.arbori.util.Array;
import oracle.arbori.util.DictionaryViews;

public class TableSet {
	public final TreeMap<String, Table> name2table = new TreeMap<String, Table>();
	final List<String> tables; 
	Connection conn;
	public TableSet(List<String> tables, Connection conn) throws SQLException {
		this.conn = conn;
		this.tables = tables;
		// conn and tables are set before this loop because Table's constructor calls refersTo,
		// which reads tables when it first builds its map.
		for( String table : tables ) {
			Table.init( table , this);
		}
	}

	Map<String, String> col2tab = null;
	
	/**
	 * Maps fixed SYS reference columns, e.g. OBJ# to SYS.OBJ$, plus the singular name with _ID for
	 * each listed table. For example, a table whose singular name is ORDER gives ORDER_ID. Unknown
	 * names give null.
	 */
	String refersTo(String name) {
		if(col2tab != null) return col2tab.get(name);
		col2tab = new TreeMap<String, String>();
		col2tab.put("OWNER#", "SYS.USER$");
		col2tab.put("OBJ#", "SYS.OBJ$");
		col2tab.put("DATAOBJ#", "SYS.OBJ$");
		col2tab.put("BO#", "SYS.OBJ$");
		col2tab.put("TS#", "SYS.TS$");
		col2tab.put("SEGCOL#", "SYS.COL$");
		col2tab.put("INTCOL#", "SYS.COL$");
		col2tab.put("CON#", "SYS.CON$");

		for( String fullTableName : tables ) {
			col2tab.put(Table.singular(Table.getName(fullTableName))+"_ID",fullTableName);
		}
		
		return col2tab.get(name);
		
	}

	private int[] owners = null;
	/**
	 * Reads every user's id from all_users, then gathers the id of each listed table's owner
	 * through Array.insert; cached after the first call.
	 */
	private int[] owners() throws SQLException {
		if(owners!=null) return owners;
		String userQuery = "select username,user_id from all_users \n";
		userQuery = new DictionaryViews(conn)	.translate(userQuery);
		
		Map<String,Integer> users = new HashMap<String,Integer>();
		try (
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(userQuery);
		) {
			while(rs.next()) {
				users.put(rs.getString("username"), rs.getInt("user_id"));
			}
		}
		
		for( String table : tables ) {
			owners = Array.insert(owners, users.get(Table.getOwner(table))); 
		}
		return owners;
	}

	/**
	 * Joins the ids with commas for an IN list, e.g. 0 and 5 give "0,5".
	 */
	public String ownersList() throws SQLException {
		String ret = "";
		for( int owner : owners()) {
			ret += owner+",";
		}
		return ret.substring(0, ret.length()-1);
	}

	
}
