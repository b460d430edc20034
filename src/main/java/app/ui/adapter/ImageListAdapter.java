/*
 * RecyclerView adapter that shows MediaItem thumbnails with Glide and marks videos with a badge.
 * The list is held by reference, so removeItem and moveItem change the caller's list and then send
 * the matching item-level notification. setImages swaps in a new list and redraws everything. A
 * touch listener can be stored through setTouchListener.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.beacon.MediaItem;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.tormelia.MagicTable.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    public List<MediaItem> images;
    public Context context;
    public OnItemTouchListener touchListener;

    public ImageListAdapter(Context context, List<MediaItem> images) {
        this.context = context;
        this.images = images;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_manager, viewGroup, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final @NonNull ImageViewHolder imageViewHolder, final int i) {

        RequestBuilder<Drawable> builder;
        // An item named "local" holds a file path in its URL, which is loaded through a file Uri;
        // any other name is loaded from the URL as given.
        if (images.get(i).getName().equals("local")) {
            File file = new File(images.get(i).getUrl());
            builder = Glide.with(context).load(Uri.fromFile(file));
        } else {
            builder = Glide.with(context)
                    .load(images.get(i).getUrl());
        }
        builder.placeholder(R.drawable.load).into(imageViewHolder.thumbnail);
        // Both branches set the badge because holders are recycled and may still show a previous
        // item's state.
        if (images.get(i).isVideo())
            imageViewHolder.videoBadge.setVisibility(View.VISIBLE);
        else
            imageViewHolder.videoBadge.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public void setImages(List<MediaItem> images) {
        this.images = images;
        this.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        images.remove(position);
        notifyItemRemoved(position);
    }

    public boolean moveItem(int from_position, int to_position) {
        // Swaps the two entries rather than shifting the ones between them; the method always
        // returns true.
        Collections.swap(images, from_position, to_position);
        notifyItemMoved(from_position, to_position);
        return true;
    }

    public void setTouchListener(OnItemTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Caches the thumbnail and badge views, found once per inflated item layout.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView videoBadge;

        public ImageViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_manager);
            videoBadge = itemView.findViewById(R.id.img_video_add);

        }
    }


    /**
     * Callback type that receives a touch event and the holder it landed on.
     */
    public interface OnItemTouchListener {
        void onItemTouch(MotionEvent event, ImageViewHolder holder);
    }
}
