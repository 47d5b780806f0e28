package flow;

/**
 * A state of a {@link PermissionFlow}. Its listener runs each time the flow enters it.
 */
public class PermissionRequest {

    /**
     * Called when the flow enters a state, with the flow's context.
     */
    public interface EnterListener {
        void onEnter(PermissionRequest state, FlowContext context);
    }

    private final String name;
    private EnterListener listener;

    PermissionRequest(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * Sets the code to run on entering this state, replacing any earlier one.
     */
    public void whenEnter(EnterListener listener) {
        this.listener = listener;
    }

    void enter(FlowContext context) {
        if (listener != null) {
            listener.onEnter(this, context);
        }
    }
}
