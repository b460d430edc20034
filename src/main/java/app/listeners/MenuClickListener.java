/*
 * Calls resetTable on MainActivity for every click; which view was clicked is never read.
 */
package app.listeners;

import android.view.View;

import com.tormelia.MagicTable.MainActivity;

public class MenuClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.resetTable();
    }
}
