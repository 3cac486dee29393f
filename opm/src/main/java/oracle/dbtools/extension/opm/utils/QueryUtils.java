package oracle.dbtools.extension.opm.utils;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.query.QueryXMLSupport;

// Queries involved for OPM
public class QueryUtils {

	// Query support for OPM queries
	private static QueryXMLSupport sxml = null;
	
	// load the xml queries for OPM
	/**
	 * @return static xml query support for OPM operations.
	 */
	public static synchronized QueryXMLSupport getXMLQueries() {
		// Loaded lazily on the first call. The synchronized method keeps concurrent first calls
		// from loading the XML twice.
		if (sxml == null) {
			sxml = QueryXMLSupport.getQueryXMLSupport(
					new MetaResource(QueryUtils.class.getClassLoader(), "oracle/dbtools/extension/opm/xml/OPMCommandQueries.xml"));
		}
		return sxml;
	}

}
