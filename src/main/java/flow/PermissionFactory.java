package flow;

/**
 * Entry point of the small state machine that drives the permission screens: states, events and
 * the builder of a flow.
 */
public final class PermissionFactory {

    private PermissionFactory() {
    }

    /**
     * Creates a state. The name identifies the state in a saved bundle, so it must be unique
     * within one flow.
     */
    public static PermissionRequest state(String name) {
        return new PermissionRequest(name);
    }

    /**
     * Creates an event.
     */
    public static PermissionStep event() {
        return new PermissionStep();
    }

    /**
     * Starts a flow whose first state is the given one. The id keys the flow's entries in a saved
     * bundle.
     */
    public static PermissionFlow.Builder from(PermissionRequest initial, String id) {
        return new PermissionFlow.Builder(initial, id);
    }
}
