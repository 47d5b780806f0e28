package flow;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small state machine. Events move it between states along the declared transitions, entering
 * a state runs its listener, and entering a finishing state ends it. Its position can be saved to
 * and restored from a bundle, so it outlives the recreation of its activity.
 */
public class PermissionFlow {

    private final PermissionRequest initial;
    private final String id;
    private final Map<PermissionRequest, Map<PermissionStep, PermissionTransition>> transitions = new HashMap<>();
    private final Map<String, PermissionRequest> states = new HashMap<>();
    private final FlowContext context = new FlowContext(this);

    private PermissionFlow(PermissionRequest initial, String id) {
        this.initial = initial;
        this.id = id;
        states.put(initial.getName(), initial);
    }

    private void add(PermissionRequest from, List<PermissionTransition> list) {
        for (PermissionTransition t : list) {
            Map<PermissionStep, PermissionTransition> byEvent = transitions.get(from);
            if (byEvent == null) {
                byEvent = new HashMap<>();
                transitions.put(from, byEvent);
            }
            byEvent.put(t.getEvent(), t);
            states.put(t.getTarget().getName(), t.getTarget());
            add(t.getTarget(), t.getNext());
        }
    }

    /**
     * The context to trigger events with.
     */
    public FlowContext getContext() {
        return context;
    }

    /**
     * Enters the first state, unless the flow is already running (for example it was restored in
     * the middle of a run): then it carries on from where it is, without entering that state again.
     * A finished flow starts over.
     */
    public void start() {
        if (context.getState() != null && !context.isFinished()) {
            return;
        }
        enter(initial, false);
    }

    void fire(PermissionStep event) {
        PermissionRequest current = context.getState();
        if (current == null || context.isFinished()) {
            return;
        }
        Map<PermissionStep, PermissionTransition> byEvent = transitions.get(current);
        PermissionTransition t = byEvent == null ? null : byEvent.get(event);
        if (t == null) {
            return;
        }
        enter(t.getTarget(), t.isLast());
    }

    private void enter(PermissionRequest state, boolean last) {
        // The state is set before the listener runs, so an event it triggers leaves the new state.
        context.setState(state, last);
        state.enter(context);
    }

    /**
     * Stores the current state, if any, in the bundle.
     */
    public void saveState(Bundle bundle) {
        PermissionRequest current = context.getState();
        if (current != null) {
            bundle.putString("flow." + id + ".state", current.getName());
            bundle.putBoolean("flow." + id + ".finished", context.isFinished());
        }
    }

    /**
     * Takes back the state stored by saveState, without entering it.
     */
    public void restoreState(Bundle bundle) {
        PermissionRequest state = states.get(bundle.getString("flow." + id + ".state"));
        if (state != null) {
            context.setState(state, bundle.getBoolean("flow." + id + ".finished"));
        }
    }

    /**
     * Collects the transitions of a flow.
     */
    public static class Builder {

        private final PermissionFlow flow;
        private final List<PermissionTransition> first = new ArrayList<>();

        Builder(PermissionRequest initial, String id) {
            flow = new PermissionFlow(initial, id);
        }

        /**
         * Adds the transitions that leave the first state.
         */
        public Builder transit(PermissionTransition... transitions) {
            Collections.addAll(first, transitions);
            return this;
        }

        public PermissionFlow build() {
            flow.add(flow.initial, first);
            return flow;
        }
    }
}
