/*
 * Adapter for the fetched-picture ListView: each row shows a MediaItem's image, loaded by Picasso
 * from its URL, with a badge when the item is a video.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.beacon.MediaItem;

import com.tormelia.MagicTable.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageArrayAdapter extends ArrayAdapter<MediaItem> {
    public final int layoutRes;
    public int screenWidth;
    public Context context;

    // 构造器
    public ImageArrayAdapter(Context context, int resource, List<MediaItem> objects) {
        super(context, resource, objects);
        this.layoutRes = resource;
        this.context = context;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

    }

    @Override
    // 现实ListView的某一行时被调用
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call and convertView is not reused, so the badge
        // only needs setting when it should be visible; otherwise the layout's default applies.
        View itemView = LayoutInflater.from(context).inflate(layoutRes, null);
        MediaItem item = getItem(position);

        // 获取当前要显示的元素的相关组件对象（图像视图）
        ImageView imageView = itemView.findViewById(R.id.image_show);
        ImageView videoBadge = itemView.findViewById(R.id.img_video_add_list);
        if (item.isVideo())
            videoBadge.setVisibility(View.VISIBLE);

        String path = item.getUrl();
        // Padding is in pixels, 80 left and right and 40 top and bottom; the load drawable shows
        // until the image arrives.
        imageView.setPadding(80, 40, 80, 40);
        Picasso.get()
                .load(path)
                .placeholder(R.drawable.load)
                .into(imageView);
        return itemView;
    }

}
