package oracle.dbtools.extension.rcv.models.rcvconf;

/**
 * rcv.conf.txt, the protected database's configuration fetched from the recovery service (JSON).
 */
public class RcvConf {
    private Phase phase = Phase.STEADY;
    private CurrentState currentState = new CurrentState();
    private Actions actions = new Actions();

    public Phase getPhase() {
        return phase;
    }

    public CurrentState getCurrentState() {
        return currentState;
    }

    public Actions getActions() {
        return actions;
    }
}
