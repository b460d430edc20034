/*
 * Adapter for a ListView of DeviceInfo rows: each row shows the device's name and address, and its
 * background and icon switch between the selected and normal drawables according to isEnabled. A
 * new row view is inflated on every call rather than reusing convertView.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.beacon.DeviceInfo;

import com.tormelia.MagicTable.R;

import java.util.List;

public class TableArrayAdapter extends ArrayAdapter<DeviceInfo> {
    public int layoutRes;
    public Context context;

    // 构造器
    public TableArrayAdapter(Context context, int resource, List<DeviceInfo> objects) {
        super(context, resource, objects);
        this.layoutRes = resource;
        this.context = context;
    }

    @Override
    // 现实ListView的某一行时被调用
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(layoutRes, null);
        DeviceInfo deviceInfo = getItem(position);

        // 获取当前要显示的元素的相关组件对象（布局管理器、图像视图、文本框）
        LinearLayout linearLayout = itemView.findViewById(R.id.linear_table_info);
        ImageView imageView_img_table = itemView.findViewById(R.id.img_table);
        TextView textView_table_name = itemView.findViewById(R.id.text_table_name);
        TextView textView_table_ip = itemView.findViewById(R.id.text_table_ip);

        // getAddress fills the IP text view and getName fills the name view.
        textView_table_ip.setText(deviceInfo.getAddress());
        textView_table_name.setText(deviceInfo.getName());
        // Both branches set the background and the icon, so each row's look depends only on its
        // own enabled state.
        if (deviceInfo.isEnabled()){
            linearLayout.setBackgroundResource(R.drawable.table_select);
            imageView_img_table.setImageResource(R.drawable.ic_table_active);
        }else {
            linearLayout.setBackgroundResource(R.drawable.table_normal);
            imageView_img_table.setImageResource(R.drawable.ic_table_normal);
        }

        return itemView;
    }


}
