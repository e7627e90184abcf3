package de.lanteno.scheduling;

final class RunOnceSchedule implements RunSchedule {

    @Override
    public long getDelay(Execution<?> lastExecution) {
        // Runs immediately, and getPriority returns 1, as the delayed variant does.
        return NO_DELAY;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String toString() {
        return "RunSchedule:" + "RUN_ONCE";
    }

}
