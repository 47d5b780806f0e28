package flow;

/**
 * The context of a {@link PermissionFlow}: it holds the current state and is what listeners
 * receive and events are triggered with.
 */
public class FlowContext {

    private final PermissionFlow flow;
    private PermissionRequest state;
    private boolean finished;

    FlowContext(PermissionFlow flow) {
        this.flow = flow;
    }

    PermissionFlow getFlow() {
        return flow;
    }

    PermissionRequest getState() {
        return state;
    }

    boolean isFinished() {
        return finished;
    }

    void setState(PermissionRequest state, boolean finished) {
        this.state = state;
        this.finished = finished;
    }
}
