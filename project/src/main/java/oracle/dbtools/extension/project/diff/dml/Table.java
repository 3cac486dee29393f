/*
 * Loads the rows of one table through JDBC and indexes them for comparison. The constructor reads
 * the column list from the dictionary and keeps only the listed types. It then builds the tables
 * its columns refer to, selects all rows, and files each Tuple under its primary key and under its
 * full key. Key columns come from declared constraints or from naming rules. All loaded tables are
 * shared through the TableSet, whose name2table map also stops repeated construction.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;

public class Table {
	/**
	 * Three maps describe the kept columns: position to name, name to position, and position to
	 * data type. Positions start at 0 and count kept columns only, with no gaps.
	 */
	TreeMap <Integer,String>  headerPos2Name = new TreeMap<Integer,String>();
	TreeMap <String,Integer>  headerName2Pos = new TreeMap<String,Integer>();
	TreeMap <Integer,String>  headerPos2Type = new TreeMap<Integer,String>();

	/**
	 * Rows keyed by primary key values; a later row with equal key values replaces an earlier one.
	 */
	Map             <ProjectedTuple,Tuple> pk2row = new TreeMap<ProjectedTuple,Tuple>();
	/**
	 * Rows keyed by fullKey, which also takes in the keys of the parent rows they point to.
	 */
	public  Map             <ProjectedTuple,Tuple> fullKey2row = new TreeMap<ProjectedTuple,Tuple>();
	public String fullTableName;
	
	public static boolean debug = false;
	
	public Table(String tableName, TableSet schema) throws SQLException {
		// depth only sets the indentation of debug output by recursion level.
		++depth;

		if(debug) System.out.println("   ".repeat(depth)+tableName);
		fullTableName = tableName;
		this.schema = schema;

		String owner = getOwner();
		String table = getName();
			String colQuery = 
				"select column_name,data_type from dba_tab_columns \n"+
				"where table_name = '"+table+"' and owner = '"+owner+"' \n"+
				"order by column_id";
			colQuery = new DictionaryViews(schema.conn).translate(colQuery);
			List<String> parents = new LinkedList<String>();

			int i=-1;
			try (
				Statement stmt = schema.conn.createStatement();
				ResultSet rs = stmt.executeQuery(colQuery);
			) {
				while(rs.next()) {
					String type = rs.getString("data_type");

					// Columns of any other type are skipped entirely: they get no position and are
					// never selected or compared.
					if("NUMBER".equals(type)
					 ||"VARCHAR2".equals(type)
					 ||"NCHAR".equals(type)
					 ||"NVARCHAR2".equals(type)
					 ||"CHAR".equals(type)
					 ||"DATE".equals(type)
					 ||"BOOLEAN".equals(type)
					 ||"BINARY_DOUBLE".equals(type)
					 ||"BINARY_FLOAT".equals(type)
					 ||"FLOAT".equals(type)
					 ||"NUMBER_LIST".equals(type)
					 ||"STRING_LIST".equals(type)
					 ||"VECTOR".equals(type)
					 ||"JSON".equals(type)
					) {
						// i counts kept columns only. If the second dictionary column has an
						// unlisted type, the third column gets position 1. Positions therefore
						// match the select list and Tuple's getObject(i+1).
						++i;
						String columnName = rs.getString("column_name");
						headerPos2Name.put(i,columnName);
						headerName2Pos.put(columnName, i);
						headerPos2Type.put(i,type);
						
						String parent = schema.refersTo(columnName);
						if(parent!=null) {
							if(!parents.contains(parent)) {
								parents.add(parent);
							}
						}
					}
				}
			}
		// A table with no kept columns is neither registered nor queried.
		if(headerPos2Name.size()==0 ) return;
		// Registering before building parents means a reference that leads back to this table
		// finds it instead of building it again.
		schema.name2table.put(fullTableName, this);
		// Parents are loaded before this table's rows because Tuple.fullKey looks rows up in the
		// parents' pk2row.
		for(String parent : parents) {
			if(
				!schema.name2table.containsKey(parent)
			) {
				if(parent.equals(tableName)) continue;
				schema.name2table.put(parent, new Table(parent,schema));
			}
		}
		
		// "where 1=1" lets appendSubq add conditions that each begin with "and".
		String sql = "select "+selectList()+" from "+tableName+"\n where 1=1";
		sql += "\n"+appendSubq();

		sql = new DictionaryViews(schema.conn).translate(sql);

		PreparedStatement ps = schema.conn.prepareStatement(sql);
		ps.setFetchSize(1000);
		List<Tuple> grid = new LinkedList<Tuple>();
		try (ResultSet rs = ps.executeQuery();) {
			while (rs.next()) {
				Tuple row = new Tuple(this,rs);
				grid.add(row);
			}
		} finally {
			ps.close();
		}
		try {
			// An Exception while keying leaves the maps as filled so far. An AssertionError from
			// pkColumns is not an Exception, so it reaches init, which restores depth.
			identify(grid);
		} catch(Exception e) {
			grid = new LinkedList<Tuple>();
		}
		--depth;
	}


	public String getOwner() {
		return getOwner(fullTableName);
	}

	public String getName() {
		return getName(fullTableName);
	}
	
	/**
	 * Both helpers split an owner-qualified name such as SYS.OBJ$ at the first dot; getName also
	 * passes the name part through handleMixedCase.
	 */
	public static String getOwner(String fullTableName) {
		int dot = fullTableName.indexOf(".");

		return fullTableName.substring(0,dot);
	}
	
	public static String getName(String fullTableName) {
		int dot = fullTableName.indexOf(".");
		return DbObjNames.handleMixedCase(
			fullTableName.substring(dot+1)
		);
	}
	
	String nameSingular() {
		return singular(getName());
	}
	
	static String singular(String name) {
		return ObjectTypes.singular(name);
	}

	List<String> pkCols = null;
	/**
	 * Chooses key columns in this order, cached after the first call: SYS.COL$ is fixed to OBJ#
	 * and COL#; then a declared primary key; then ID or the singular name plus _ID; in a $ table,
	 * the column named after the table, e.g. OBJ# for OBJ$; then all # columns of a $ table; last,
	 * ukColumns. If nothing is found, an AssertionError is thrown.
	 */
	List<String> pkColumns() {
		if(pkCols!=null) return pkCols;
		if ("SYS.COL$".equals(fullTableName)) {
			pkCols = new LinkedList<String>();
			pkCols.add("OBJ#");
			pkCols.add("COL#");
			return pkCols;
		}

		pkCols = queryConstraints("P");
		if(0<pkCols.size()) return pkCols;

		boolean isDollarTable = getName().endsWith("$");
		for(Integer i : headerPos2Name.keySet()){
			String col = headerPos2Name.get(i);
			boolean add = false;
			if(
				"ID".equals(col)
				||
				(nameSingular()+"_ID").equals(col)
			) add = true;

			if(isDollarTable && col.endsWith("#")) {
				String cmp = getName().substring(0, getName().length()-1);
				if(col.substring(0,col.length()-1).equals(cmp)) {
					add = true;
				}
			}
			if(add && !pkCols.contains(col)){
					pkCols.add(col);
			}

		}
		if(0<pkCols.size()) return pkCols;
		
		
		for(Integer i : headerPos2Name.keySet()){
			String col = headerPos2Name.get(i);
			if(isDollarTable && col.endsWith("#")) {
				pkCols.add(col);
			}
		}
		if(0<pkCols.size()) return pkCols;

		pkCols = ukColumns();
		if(pkCols.size()==0) throw new AssertionError("pkCols.size()==0");

		return pkCols;
	}
	
	List<String> ukCols = null;
	
	/**
	 * Chooses semantic key columns, cached: a declared unique constraint, else every column whose
	 * name contains NAME. For names ending in $ it stops there, even if empty. Otherwise it takes
	 * all non-DATE columns, and only if those are empty, the first unique index by name.
	 */
	List<String> ukColumns() {
		if(ukCols!=null) return ukCols;

		ukCols = queryConstraints("U");
		if(0<ukCols.size()) return ukCols;
		
		String indexName;

		for(Integer i : headerPos2Name.keySet()){
			String col = headerPos2Name.get(i);
			if(col.contains("NAME")) {
				ukCols.add(col);
			}
		}
		if(0<ukCols.size()) return ukCols;
		
		if("SYS.TAB$".equals(fullTableName)) {
			return ukCols;
		}
		if("SYS.IND$".equals(fullTableName)) {
			return ukCols;
		}
		
		if(fullTableName.endsWith("$") ) {
			return ukCols;
		}
		for(Integer i : headerPos2Name.keySet()){
			String type = headerPos2Type.get(i);
			if("DATE".equals(type)) continue;
			String col = headerPos2Name.get(i);
			ukCols.add(col);
		}
		if(0<ukCols.size()) return ukCols;
		
		String query =
		"select index_owner, inds.index_name, column_name  \n"+
		"from all_indexes inds, all_ind_columns cols\n"+
		"where inds.table_owner = '"+getOwner()+"'\n"+
		"and inds.table_name = '"+getName()+"'\n"+
		"and INDS.INDEX_NAME = COLS.INDEX_NAME\n"+
		"and INDS.OWNER = COLS.INDEX_OWNER\n"+
		"and uniqueness = 'UNIQUE'\n"+
		"order by index_name";
		query = new DictionaryViews(schema.conn).translate(query);

		indexName = null;
		try (Statement stmt = schema.conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);) {
			// Rows are ordered by index name, so the loop stops at the first change of name and
			// keeps only the first index's columns. A failure is printed, and whatever was
			// collected is returned.
			while(rs.next()) {
				String cmp = rs.getString("index_name");
				if (indexName!=null) {
					if (!cmp.equals(indexName)) break;
				}
				ukCols.add(rs.getString("column_name"));
				indexName = cmp;
			}
		} catch(SQLException e) {
			System.err.println(e.getMessage());
		}
		return ukCols;
	}

	
	
	List<String> fkCols = null;
	TableSet schema;
	/**
	 * Limits OBJ# rows to objects owned by SYS that are Oracle-maintained and not Java, temporary,
	 * generated or secondary.
	 */
	static final String objSubq = "select object_id from all_objects where owner ='SYS'\n"+
	"and oracle_maintained = 'Y'\n"+
	"and object_type not like 'JAVA%'\n"+
	" and temporary = 'N' and generated = 'N' and secondary = 'N' \n";

	/**
	 * Columns that refersTo maps to a table, in name order because headerName2Pos is sorted;
	 * cached after the first call.
	 */
	List<String> fkColumns() {
		if(fkCols!=null) return fkCols;
		fkCols = new LinkedList<String>(); 
		for(String col : headerName2Pos.keySet()) {
			if(schema.refersTo(col)!=null) {
				fkCols.add(col);
			}
		}
		return fkCols;
	}
	
	
	/**
	 * Returns the columns of the first constraint of the given type, by constraint name, in
	 * position order. For example, A_UK and B_UK yield only A_UK's columns. Errors are printed,
	 * and the rows read so far are returned.
	 */
	private List<String> queryConstraints(String type) {
		List<String> ret = new LinkedList<String>(); 
		String query =
			"SELECT cols.column_name column_name, cols.constraint_name constraint_name\n"+
			"FROM all_constraints cons, all_cons_columns cols\n"+
			"WHERE cons.constraint_type in ('"+type+"') AND \n"+
			"cons.constraint_name = cols.constraint_name\n"+
			"AND cons.owner = cols.owner\n"+
			"and cols.table_name = '"+getName()+"'\n"+
			"and cons.owner = '"+getOwner()+"'\n"+
			"ORDER BY cols.constraint_name, cols.position";
		query = new DictionaryViews(schema.conn).translate(query);

		String indexName;
		indexName = null;
		try (Statement stmt = schema.conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);) {
			while(rs.next()) {
				String cmp = rs.getString("constraint_name");
				if (indexName!=null) {
					if (!cmp.equals(indexName)) break;
				}
				ret.add(rs.getString("column_name"));
				indexName = cmp;
			}
		} catch(SQLException e) {
			System.err.println(e.getMessage());
		}
		return ret;
	}
	/**
	 * Adds row filters after "where 1=1": OBJ# must be in objSubq and OWNER# in the owners of the
	 * listed tables. Either filter applies only if the column is kept.
	 */
	String appendSubq() throws SQLException {
		String ret = "";

		if(headerName2Pos.containsKey("OBJ#")) {
			ret += "and obj# in ("+objSubq+")";
		}
		if(headerName2Pos.containsKey("OWNER#")) {
			ret += "and owner# in ("+schema.ownersList()+")";
		}
		return ret;
	}
	/**
	 * Reuses a table already in name2table. An AssertionError, raised when no key columns can be
	 * found, is printed and null is returned. depth is decremented here because the constructor
	 * never reached its own decrement.
	 */
	static public Table init(String table, TableSet schema) throws SQLException {
		try {
			Table ret = schema.name2table.get(table);
			if(ret==null) {
				ret = new Table(table, schema);
			}
			return ret;
		} catch(AssertionError e) {
			System.err.println(table+" : "+e.getMessage());
			--depth;
			return null;
		}
	}

	public static int depth=0;
	private String cols = null;
	/**
	 * Quoted column names in position order, with a line break before every fifth. For example,
	 * six columns get breaks before the first and the sixth. Cached.
	 */
	public String selectList() {
		if(cols!=null) return cols;
		cols = "";

		StringBuilder ret = new StringBuilder();

		for(int i=0; i<headerPos2Name.size(); ++i) {
			if(i!=0) ret.append(",");
			if(i%5==0) ret.append("\n");
			ret.append("\""+headerPos2Name.get(i)+"\"");
		}
		cols = ret.toString();
		return cols;

	}

	/**
	 * Counts distinct primary key values, not rows read.
	 */
	public int cardinality() {
		return pk2row.size();
	}

	void identify(List<Tuple> grid) throws SQLException {
		for(Tuple row : grid) {
			pk2row.put(row.pkValue(), row);
			fullKey2row.put(row.fullKey(), row);
		}
	}
	/**
	 * CTIME, MTIME and STIME dates are left out of update comparisons; every other name returns
	 * false.
	 */
	public boolean ignoreDate(String col) {
		if("CTIME".equals(col)) return true;
		if("MTIME".equals(col)) return true;
		if("STIME".equals(col)) return true;
		if("HIRED".equals(col)) return false;
		return false;
	}

}
