package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import oracle.dbtools.extension.rcv.utils.Utils;

/**
 * Onboarding a database to the recovery service; here only the VPC password rule it sets.
 */
public final class OnboardDatabaseStep {
    private static final int PASSWORD_LENGTH = 16;

    private OnboardDatabaseStep() {
    }

    public static char[] generateRandomPassword() {
        return Utils.generateRandomPassword(PASSWORD_LENGTH);
    }
}
