/*
 * Builds a script that turns the table described by the first parsed statement into the one
 * described by the second. TableInfo pulls columns, constraints, primary key columns and state,
 * and extra alter clauses from each side. ParseDiff pairs those lists and yields modification
 * strings, which alters wraps into alter table or update statements. Primary key changes are
 * written separately, then alter clauses found only in the second definition are appended, and the
 * text goes through a formatter set to lower case.
 */
package oracle.dbtools.extension.project.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.app.Format;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

public class TableDiff extends ObjectDiff {

	public TableDiff(ParsedSql parsed1, ParsedSql parsed2) throws Exception {
		super(parsed1, parsed2);
		// Keywords and identifiers are forced to lower case, so the formatted output does not
		// depend on the case used in the source.
		format.options.put("kwCase", Format.Case.lower);
		format.options.put("idCase", Format.Case.lower);
		ta1 = new TableInfo(parsed1);
		ta2 = new TableInfo(parsed2);

	}
	TableInfo ta1 = null;
	TableInfo ta2 = null;
	
	@Override
	public String alters() {
		String ret = "";
		
		String alter = "alter table "+ta1.tableName+"\n";
		String update = "update "+ta1.tableName+"\n";
		
		ParseDiff namedConstraintDiffs = new ParseDiff(ta1.inlineNamedConstraints, parsed1, ta2.inlineNamedConstraints, parsed2){
			@Override
			public int nameIndex(){ return 1; }
		};
		// nameIndex tells ParseDiff which child of each definition holds the name used to pair
		// items across the two sides: the first child for columns, the second for named
		// constraints.
		ParseDiff colDiffs = new ParseDiff(ta1.columnDefinitions, parsed1, ta2.columnDefinitions, parsed2){
			@Override
			public int nameIndex(){ return 0; }
		};
		
		List<ColDiff> retCols = new LinkedList<ColDiff>();
		for(ColDiff cd : colDiffs.diffs()){
			for(String mod : cd.modifications()){
				// A modification starting with "set" is a value change, so it goes into an update
				// statement instead of alter table.
				if(mod.startsWith("set")) {
					ret += update+mod+";\n";
				} else {
					if(mod.startsWith("drop")) {
						String table1 = ta1.tableName.toUpperCase();
						// A dropped column in a table owned by SYS is kept: it is made nullable
						// and cleared. For example, dropping X yields "modify X null" and "set
						// X=null".
						if(table1.startsWith("SYS.")) {
							ret +=  alter+" modify "+cd.col1.getName()+" null;\n";
							ret +=  update+" set "+cd.col1.getName()+"=null;\n";

						} else {
							ret +=  alter+mod+";\n";
						}
						
					} else {
						ret +=  alter+mod+";\n";
					}
				}
			}
		}
		
		// Runs when the key column list or the trailing state text differs. For example, the same
		// columns with a changed state still drop the key and add it again.
		if( (!ta2.pkColumns.equals(ta1.pkColumns)) || (!ta2.pkState.equals(ta1.pkState))) {
			if(ta1.pkColumns.size()>0) {
				boolean hasOutOfLinePk = false;
				// A key declared as an out-of-line named constraint is handled by the constraint
				// diff below, so only an inline key is dropped or added here. It counts as
				// out-of-line when any descendant node contains 'PRIMARY'.
				for( ParseNode n : ta1.outOfLineNamedConstraints) {
					for( ParseNode d : n.descendants()) {
						if(d.contains("'PRIMARY'")) {
							hasOutOfLinePk = true;
						}
					}
				}
				if(!hasOutOfLinePk) {
					ret += alter+" drop primary key cascade;\n";
				}
			}
			if(ta2.pkColumns.size()>0) {
				boolean hasOutOfLinePk = false;
				for( ParseNode n : ta2.outOfLineNamedConstraints) {
					for( ParseNode d : n.descendants()) {
						if(d.contains("'PRIMARY'")) {
							hasOutOfLinePk = true;
						}
					}
				}
				if(!hasOutOfLinePk) {
					ret += alter+" add primary key "+parenList(ta2.pkColumns)+ta2.pkState+";\n";
				}
			}
		}
		
		ParseDiff outOfLineConstraintDiffs = new ParseDiff(ta1.outOfLineNamedConstraints, parsed1, ta2.outOfLineNamedConstraints, parsed2){
			@Override
			public int nameIndex(){ return 1; }
		};
		for(ColDiff cd : outOfLineConstraintDiffs.diffs()){
			for(String mod : cd.modifications()){
				ret += alter+mod+";\n";
			}
		}
		
		// Clauses that exist only in the second definition come after all per-item changes.
		ret += newAlters();
		try {
			ret = format.format(ret);
		} catch(Exception e) {
			// formatting is best effort; the unformatted text is returned
		}
		return ret;
	}

	/**
	 * Adds each clause that newClauses finds among the second definition's extra alters, as text
	 * from its parsed source, each ended by a semicolon; with none, only two line breaks are
	 * returned.
	 */
	String newAlters() {
		String ret = "\n";
		List<ParseNode> added = newClauses(ta1.extraAlters, ta2.extraAlters);
		for(ParseNode n : added) {
			String c = ta2.target.content(n);
			ret = ret+c+";\n";
		}
		return ret+"\n";
	}
	
	static final String separator = ",\n";
	/**
	 * Joins names inside parentheses, e.g. [A, B] gives "(A,\nB)". The list must not be empty,
	 * because the last separator is cut by length; alters calls this only when the key has
	 * columns.
	 */
	private static String parenList(Collection<String> list) {
		String ret = "(";
		for(String col : list) {
			ret += col+separator;
		}
		return ret.substring(0,ret.length()-separator.length())+")";
	}

	private Format format = new Format();

}
