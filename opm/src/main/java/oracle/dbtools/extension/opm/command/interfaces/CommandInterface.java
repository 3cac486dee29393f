package oracle.dbtools.extension.opm.command.interfaces;

/**
 * One run of an OPM sub-command.
 */
public interface CommandInterface {

	void run();
}
