package flow;

/**
 * An event of a {@link PermissionFlow}: it moves the flow from the current state along the
 * transition declared for it there.
 */
public class PermissionStep {

    PermissionStep() {
    }

    /**
     * A transition on this event to the given state; the flow goes on from there.
     */
    public PermissionTransition to(PermissionRequest state) {
        return new PermissionTransition(this, state, false);
    }

    /**
     * A transition on this event to the given state, which ends the flow once entered.
     */
    public PermissionTransition finish(PermissionRequest state) {
        return new PermissionTransition(this, state, true);
    }

    /**
     * Fires this event in the flow the context belongs to. It is ignored when the flow is not
     * running or its current state has no transition for it.
     */
    public void trigger(FlowContext context) {
        context.getFlow().fire(this);
    }
}
