package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.core.connections.helpers.ora.BaseOracleConnectionHelper;
import oracle.dbtools.raptor.newscriptrunner.SqlnetInstance;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * oracle connector
 */
public class OracleConnector extends OracleStandardFormConnector {

	/**
	 * Placeholder in an LDAP URL template that is replaced by the connect identifier.
	 */
	static private final String ENTRY = "#ENTRY#";

	static private final String LDAPCON = "LDAPCON";
	private static final String ORACLE_HOME = "ORACLE_HOME";
	private static final String ORACLE_SID = "ORACLE_SID";
	private static final String THIN_DRIVER_PREFIX = "jdbc:oracle:thin:@";
	/**
	 * Leaves DESCRIPTION unclosed on purpose; the bequeath branch appends an ENVS clause plus the
	 * closing "))".
	 */
	private static final String THIN_DRIVER_BEQ_URL = THIN_DRIVER_PREFIX 
			+ "(DESCRIPTION=(LOCAL=YES)(ADDRESS=(PROTOCOL=beq))";

	public OracleConnector(ConnectorArgs args) {
		super(args);
	}

	@Override
	protected ConnectionRec createOracleStandardFormConnection(
			List<String> urlMessage, String connectDB, Properties props) {

		String connectName = props.getProperty("user");
		Connection myconn = null;
		String successfulAttempt = null;

		// An empty identifier under the jline runner falls back to TWO_TASK, or LOCAL when os.name
		// contains "win"; a non-empty variable turns this into the identifier branch.
		if ((connectDB == null || connectDB.isEmpty()) && ctx.getProperty("script.runner.jline")!=null) {
			String envToCheck = "TWO_TASK";
			if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
				envToCheck = "LOCAL";
			}
			String envValue = System.getenv(envToCheck);
			if (envValue != null && !envValue.isEmpty()) {
				connectDB = envValue;
			}
		}

		if (connectDB != null && !connectDB.isEmpty()) {
			int match = -1;
			ArrayList<TCPTNSEntry> myTCPEntry = null;
			String preExpand = null;

			// check ldap setup first
			myconn = getConnectionWithLDAP(urlMessage, connectDB, props, myconn, connectName);
			
			if (myconn == null) {
				// Lookup of tnsnames and NET aliases happens only when no oracle.net.tns_admin
				// property is given; otherwise match stays -1 and the raw identifier is used after
				// Kerberos.
				String tnsProp = props.getProperty("oracle.net.tns_admin");
				if (tnsProp == null || tnsProp.isEmpty()) {

					// look the name up in the default tns entries
					myTCPEntry = TNSHelper.getTNSEntries();
					if (myTCPEntry != null) {
						for (int i = 0; i < myTCPEntry.size(); i++) {
							if (myTCPEntry.get(i).getName()
									.equalsIgnoreCase(connectDB)) {
								// preExpand is set only on an exact name match, so that entry's
								// spec URL is later used without instance expansion.
								preExpand = connectDB;
								match = i;
								break;
							}
						}
					}

					// Second pass compares names cut at the first dot, so "orcl.example" matches
					// an entry "ORCL.world"; it is skipped when the identifier contains '/', '\'
					// or ':', since those look like host or path forms.
					if (match == -1
							&& !connectDB.contains("/")
							&& !connectDB.contains("\\")
							&& !connectDB.contains(":")) {
						String connectDBnoDot = connectDB;
						int indexdot = connectDBnoDot.indexOf(".");
						if (indexdot != -1) {
							connectDBnoDot = connectDBnoDot.substring(0,
									indexdot);
						}
						if (myTCPEntry != null) {
							for (int i = 0; i < myTCPEntry.size(); i++) {
								String theEntry = myTCPEntry.get(i).getName();
								int indexdot2 = theEntry.indexOf(".");
								if (indexdot2 != -1) {
									theEntry = theEntry.substring(0, indexdot2);
								}
								if (theEntry
										.equalsIgnoreCase(connectDBnoDot)) {
									match = i;
									break;
								}
							}
						}
					}
					// NET -S
					if (match == -1 && ctx.isCommandLine() && (ctx.getProperty("script.runner.setnet") ==null || (ctx.getProperty("script.runner.setnet")!=null && !ctx.getProperty("script.runner.setnet").equals("OFF")))) {
						// NET alias lookup runs only for command-line use with
						// script.runner.setnet unset or not "OFF"; its value is expanded as a
						// spec.
						String netVal = NetEntries.getInstance().get(connectDB);
						if (netVal != null) {
							myconn = getConnection(urlMessage, props, netVal, connectName, true);
						}
					}
				}
			}

			if (myconn == null) {
				myconn = getConnectionWithKerberos(connectDB, props);
			}		
			// At this point match is -1 whenever myTCPEntry is null, so get(match) below runs only
			// on a real entry.
			if (myconn == null ) {
				if (match == -1) {
					// No TNS entry, rely on the host name
					myconn = getConnection(urlMessage, props, connectDB, connectName, true);
				} else {
					String specUrl = myTCPEntry.get(match).getSpecUrl();
					// Expand is true for a dot-prefix match (preExpand null) and false for an
					// exact match.
					myconn = getConnection(urlMessage, props, specUrl, connectName, preExpand == null || preExpand.isEmpty());
				}
			}

		} else {// user just entered connect with no parms
			try {
				try {
					// oci first
					if (Boolean.TRUE.equals(ctx
									.getProperty("DBConfig.USE_THICK_DRIVER"))) {
						String url = "jdbc:oracle:oci8:@";
						myconn = logConnectionURL(urlMessage, connectName, url, props, true, true);
					}
				} catch (ThreadDeath t) {
					throw t;

				} catch (Throwable e) {
					// ok, we have thin jdbc then
				}
				// try os
				// first check if ORACLE_SID set,
				// if it is not then set it to user environment variable
				String oracleSid = System.getProperty(ORACLE_SID);
				if (oracleSid == null) {

					oracleSid = System.getenv(ORACLE_SID);
					if (oracleSid != null) {
						System.setProperty(ORACLE_SID, oracleSid);
					}
				}
				if (myconn == null) {
					// try a bequeath connection
					try {
						// Bequeath is tried only for a valid admin role with neither user nor
						// password set, and only when both SID and home are non-blank.
						String adminRole = props
								.getProperty("internal_logon");
						// Try only if no user name and password specified
						if (adminRole != null && isValidRole(adminRole)
								&& props.getProperty("user") == null
								&& props.getProperty("password") == null) {

							String oracleHome = System.getProperty(ORACLE_HOME);
							if (oracleHome == null) {
								oracleHome = System.getenv(ORACLE_HOME);
								if (oracleHome != null) {
									System.setProperty(ORACLE_HOME, oracleHome);
								}
							}
							if (oracleSid != null && !oracleSid.isBlank() && oracleHome != null && !oracleHome.isBlank()) {
								// For home H and SID S this yields
								// "jdbc:oracle:thin:@(DESCRIPTION=(LOCAL=YES)(ADDRESS=(PROTOCOL=beq))(ENVS=ORACLE_HOME=H,ORACLE_SID=S))".
								StringBuilder sb = new StringBuilder(THIN_DRIVER_BEQ_URL);
								sb.append("(ENVS=ORACLE_HOME=")
									.append(oracleHome)
									.append(",ORACLE_SID=")
									.append(oracleSid)
									.append("))");
								String url = sb.toString();
								// This changes the caller's props, so the setting remains for any
								// later attempt that uses the same object.
								props.setProperty("oracle.net.authentication_services", "(BEQ)");
								myconn = logConnectionURL(urlMessage, connectName,
										url, props, true, true);
							}
						}
					} catch (ThreadDeath t) {
						throw t;

					} catch (Throwable e) {
						// ok, continue with port of listener
					}
				}
				// if fail try old method (jdbc:oracle:thin:@127.0.0.1:1521:SID):

				try {
					if (myconn == null) {
						if (oracleSid != null && !oracleSid.isEmpty()) {
							String url = THIN_DRIVER_PREFIX
									+ "127.0.0.1:1521:" + oracleSid;
							myconn = logConnectionURL(urlMessage, connectName, url, props, true);
						}
					}
				} catch (ThreadDeath t) {
					throw t;

				} catch (Throwable e) {
					// give up
				}

			} catch (ThreadDeath t) {
				throw t;

			} catch (Throwable e) {
				myconn = null;
			}
		}

		// No branch shown assigns successfulAttempt, so it reaches the record as null.
		return new ConnectionRec(myconn, successfulAttempt);
	}

	/**
	 * Create a Kerberos connection - if necessary
	 * 
	 * @param connectDB
	 * @param props
	 * @return established connection or null
	 */
	private Connection getConnectionWithKerberos(String connectDB,
			Properties props) {
		String authenticationServices = null;
		boolean isKerberos = false;
		boolean nativeKerberos = false;
		boolean isWindows = true;
		Connection conn = null;
		if (props != null) {
		     authenticationServices = props.getProperty("oracle.net.authentication_services", "");
		}
		// Missing authentication services count as "", so Kerberos is attempted only when the
		// property contains KERBEROS5.
		isKerberos = authenticationServices != null && authenticationServices.contains("KERBEROS5");
		nativeKerberos = Boolean.parseBoolean(System.getProperty("sun.security.jgss.native"));
		isWindows = "\\".equals(File.separator);
		
		// A connection is made only when Kerberos is requested, sun.security.jgss.native is true
		// and File.separator is a backslash; every other case returns null.
		if ( isKerberos ) 
		{
			if ( !nativeKerberos || !isWindows)
			{
				// Kerb connections only on windows with native
				// kerberos cache
					}
			else
			{
				// kerberos auth over windows with native
				// kerberos cache is OK
				try {
						// Identifiers that already carry the thin prefix are used as-is; others
						// get it prepended.
						String url = connectDB.startsWith(THIN_DRIVER_PREFIX) ? connectDB
										: THIN_DRIVER_PREFIX	+ connectDB;

						OracleDataSource dataSource = new oracle.jdbc.datasource.impl.OracleDataSource();
						Properties filteredProps = new Properties();
						// The data source receives a copy, so configuring it does not touch the
						// caller's props.
						filteredProps.putAll(props);
						configureDataSource(dataSource, url, filteredProps);
						conn = BaseOracleConnectionHelper.kerberosConnection(dataSource);
					
				}
				catch (ThreadDeath t) {
					throw t;
					
				}
				catch (Throwable ee) {
					ctx.putProperty(LAST_ERROR, ee.getMessage());
				}

			}
		}
		return conn;
	}

	private Connection getConnectionWithLDAP(List<String> urlMessage, String connectDB, Properties props,
			Connection myconn, String connectName) {
		String tryLDAP = null;
		// The script.runner.ldapcon template wins over the LDAPCON environment variable; a
		// template without #ENTRY# is ignored. For template "A#ENTRY#B" and identifier "orcl" the
		// URL is "AorclB".
		if (ctx.getProperty("script.runner.ldapcon")!=null && ((String)ctx.getProperty("script.runner.ldapcon")).contains(ENTRY)) {
			// check if has entry then just use it.
			tryLDAP = ((String)ctx.getProperty("script.runner.ldapcon")).replace(ENTRY, connectDB);
		}

		// check ENV
		if (tryLDAP == null && System.getenv(LDAPCON) != null
				&& System.getenv(LDAPCON).contains(ENTRY)) {
			// check if has entry then just use it.
			tryLDAP = System.getenv(LDAPCON).replace(ENTRY, connectDB);
		}

		if (tryLDAP != null) {
			try {
				myconn = logConnectionURL(urlMessage, connectName, tryLDAP, props, true);
			} catch (ThreadDeath t) {
				throw t;

			} catch (Throwable e) {
				// ok, continue to tnsnames.ora 
			}
		}
		// Returns the myconn passed in when no template applies or the attempt throws; the caller
		// passes null.
		return myconn;
	}

	private Connection getConnection(List<String> urlMessage, Properties props, String spec, String connectName, boolean expand) {
		Connection myconn;
		// Specs that already carry a URL stub are used unchanged; others are turned into a URL by
		// getConnectURL.
		if (SQLPLUSUtil.hasUrlStub(spec)) {
			// TODO - figure out if doing a try here and a catch below with
			// log of the exceptions is the best way to log messages about successful and
			// not connection attempts
			try {
				myconn = logConnectionURL(urlMessage, connectName, spec, props, true);
			} catch (ThreadDeath t) {
				throw t;

		} catch (Throwable ee) {
				myconn = null;
				// Records the failure text under LAST_ERROR while returning null so the caller can
				// keep trying.
				ctx.putProperty(LAST_ERROR, ee.getMessage());
			}
		} else {
			try {
				String url = getConnectURL(spec, expand);
				myconn = logConnectionURL(urlMessage, connectName, url, props, true);
			} catch (ThreadDeath t) {
				throw t;

			} catch (Throwable e) {
				myconn = null;
				ctx.putProperty(LAST_ERROR, e.getMessage());
			}
		}
		return myconn;
	}

	private String getConnectURL(String spec, boolean expand) {
		StringBuilder sb = new StringBuilder();
		boolean useOci = Boolean.TRUE.equals(
		        ctx.getProperty("DBConfig.USE_THICK_DRIVER"));
		sb.append(useOci ? "jdbc:oracle:oci8:@" : THIN_DRIVER_PREFIX);
		sb.append(expand? SqlnetInstance.expandForInstance(spec) : spec);
		return sb.toString();
	}

	@Override
	protected void configureDataSource(OracleDataSource datasource, String url, Properties filteredProps) throws SQLException {
		// Used by the Kerberos path before the helper opens the connection.
		datasource.setURL(url);
		datasource.setConnectionProperties(filteredProps);
	}
}
