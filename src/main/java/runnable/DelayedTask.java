package runnable;

import androidx.constraintlayout.helper.widget.Carousel;

import np.com.softwel.cosmos_csm.testVideo.CameraVideoFragmentStep;

public final class DelayedTask implements Runnable {
    public final Object target;
    // selects which target's deferred action run() performs
    public final int kind;
    /**
     * Kind 0 makes run() call the Carousel target's refresh(); any other kind goes to
     * CameraVideoFragmentStep.onDelayedRun.
     */
    public DelayedTask(final Carousel target) {
       this.kind = 0;
       this.target = target;
    }
    public DelayedTask(final CameraVideoFragmentStep target) {
       this.kind = 1;
       this.target = target;
    }
    @Override
    public final void run() {
       // Kind is fixed at construction, so the cast below always matches the type the constructor
       // accepted.
       switch (kind) {
          case 0:
             ((Carousel) target).refresh();
             break;
          default:
            CameraVideoFragmentStep.onDelayedRun((CameraVideoFragmentStep)target);
          break;
       }
    }
}
