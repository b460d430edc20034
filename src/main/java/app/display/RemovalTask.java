/*
 * Carries one ItemRemovalListener, with its fragment, position and adapter, on to the removal
 * step.
 */
package app.display;

public class RemovalTask {
    public final ItemRemovalListener listener;

    public RemovalTask(ItemRemovalListener listener) {
        this.listener = listener;
    }
}
