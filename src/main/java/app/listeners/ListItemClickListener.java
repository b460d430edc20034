/*
 * Forwards list item clicks to TableListActivity.onTableClicked with the adapter view, item view,
 * position and id unchanged, so all selection logic stays in the activity.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.tormelia.MagicTable.TableListActivity;

public class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final TableListActivity activity;

    public ListItemClickListener(TableListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.activity.onTableClicked(adapterView, view, position, id);
    }
}
