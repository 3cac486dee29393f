package oracle.dbtools.raptor.newscriptrunner.restricted;

/**
 * Restriction levels of the shell. A context at a level refuses what is restricted at that
 * level or a lower one.
 */
public class Restricted {

    public enum Level {
        NONE, R1, R2, R3, R4;

        /**
         * @param level the level an item is restricted at
         * @return true when this context level forbids an item of the given level
         */
        public boolean isRestricted(Level level) {
            return level != null && level != NONE && this.ordinal() >= level.ordinal();
        }
    }

    private Restricted() {
    }
}
