/*
 * Drops a swiped row from the fragment's parallel lists, refreshes the adapter and lets touches
 * through again.
 */
package app.display;

public class RemoveImageRunnable implements Runnable {

    public final RemovalTask holder;

    public RemoveImageRunnable(RemovalTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.listener.fragment.touchEnabled = true;
        holder.listener.fragment.images.remove(holder.listener.position);
        holder.listener.fragment.imageIds.remove(holder.listener.position);
        holder.listener.adapter.notifyDataSetChanged();
    }
}
