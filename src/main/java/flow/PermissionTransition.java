package flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One edge of a {@link PermissionFlow}: an event and the state it leads to, with the transitions
 * that leave that state.
 */
public class PermissionTransition {

    private final PermissionStep event;
    private final PermissionRequest target;
    private final boolean last;
    private final List<PermissionTransition> next = new ArrayList<>();

    PermissionTransition(PermissionStep event, PermissionRequest target, boolean last) {
        this.event = event;
        this.target = target;
        this.last = last;
    }

    /**
     * Adds the transitions that leave this transition's target state.
     */
    public PermissionTransition transit(PermissionTransition... transitions) {
        Collections.addAll(next, transitions);
        return this;
    }

    PermissionStep getEvent() {
        return event;
    }

    PermissionRequest getTarget() {
        return target;
    }

    boolean isLast() {
        return last;
    }

    List<PermissionTransition> getNext() {
        return next;
    }
}
