/*
 * Stand-in for the host platform's progress bar: started, it asks its listeners for the percent
 * on every tick (the runner's "tick"); its state is kept on the view.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        ((FormView) getView()).state(getKey()).put("started", true);
    }

    public void stop() {
        ((FormView) getView()).state(getKey()).put("started", false);
    }

    public void setPercent(int percent) {
        ((FormView) getView()).state(getKey()).put("percent", percent);
    }

    /** One tick of a started bar. */
    public void tick() {
        java.util.Map<String, Object> state = ((FormView) getView()).state(getKey());
        if (!Boolean.TRUE.equals(state.get("started"))) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, (Integer) state.getOrDefault("percent", 0));
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        setPercent(e.getProgress());
    }
}
