package np.com.softwel.cosmos_csm.testVideo;

/**
 * Holds a deferred step. runnable.DelayedTask hands it to onDelayedRun, which runs the step.
 */
public final class CameraVideoFragmentStep {

    private final Runnable step;

    public CameraVideoFragmentStep(Runnable step) {
        this.step = step;
    }

    /**
     * Runs the step on the caller's thread. A null task throws NullPointerException.
     */
    public static void onDelayedRun(CameraVideoFragmentStep task) {
        task.step.run();
    }
}
