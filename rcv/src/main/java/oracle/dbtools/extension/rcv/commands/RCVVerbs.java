package oracle.dbtools.extension.rcv.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * The first word after rcv.
 */
public enum RCVVerbs implements Id {
    ADD, SHOW, CONFIGURE, RUN, BACKUP, FETCH
}
