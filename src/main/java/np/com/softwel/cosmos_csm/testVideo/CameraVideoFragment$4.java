package np.com.softwel.cosmos_csm.testVideo;

/**
 * Holds a deferred step. runnable.DelayedTask hands it to onDelayedRun, which runs the step.
 */
public final class CameraVideoFragment$4 {

    private final Runnable step;

    public CameraVideoFragment$4(Runnable step) {
        this.step = step;
    }

    public static void onDelayedRun(CameraVideoFragment$4 task) {
        task.step.run();
    }
}
