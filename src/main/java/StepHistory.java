/**
 * The steps of all earlier sessions, kept in the record store by RecordStorage.
 */
public final class StepHistory {
    public static int totalSteps;
}
