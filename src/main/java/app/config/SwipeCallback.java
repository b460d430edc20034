package app.config;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.ui.adapter.ImageListAdapter;

/**
 * Forwards drag results to the adapter as moves and swipe results to it as removals.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    public ImageListAdapter adapter;

    public SwipeCallback(ImageListAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;// swiping is disabled
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //Set movement flags based on the layout manager
        int dragFlags;
        int swipeFlags;

        // Grid and staggered grid layouts get four-way drag and no swipe; any other layout
        // manager, including null, gets vertical drag and horizontal swipe.
        if ((recyclerView.getLayoutManager() instanceof GridLayoutManager) ||
                (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Holders of different view types are never swapped; otherwise the adapter moves the item and
     * true is returned.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        //if the types don't match, don't allow the swap
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        //move the items
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // Uses the holder's current adapter position; the direction argument i is ignored.
        adapter.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only delegates to the superclass and adds no behavior.
        super.clearView(recyclerView, viewHolder);
    }

    /**
     * For any action state other than a swipe, this override moves nothing.
     */
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Every swiped holder must be an ImageViewHolder; any other holder type throws
            // ClassCastException.
            ImageListAdapter.ImageViewHolder itemViewHolder = (ImageListAdapter.ImageViewHolder)viewHolder;
            // Get alpha
            final float alpha = 1 - (Math.abs(dX) / viewHolder.itemView.getWidth());
            itemViewHolder.thumbnail.setTranslationX(dX);//Change the horizontal position of the tapped image
            itemViewHolder.videoBadge.setTranslationX(dX);//Change the horizontal position of the video badge
        }
    }
}
