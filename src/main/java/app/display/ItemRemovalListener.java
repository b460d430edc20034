/*
 * Turns the end of a row's collapse animation into that row's removal. The listener keeps the
 * fragment, row position and adapter. When the animation ends, it wraps itself in a RemovalTask
 * inside a RemoveImageRunnable and posts that to the fragment's activity UI thread.
 */
package app.display;

import android.view.animation.Animation;

import app.ui.adapter.ImageArrayAdapter;

/**
 * Removes the collapsed row on the UI thread once its collapse ends.
 */
public class ItemRemovalListener implements Animation.AnimationListener {
    public final ImageListFragment fragment;
    public final int position;
    public final ImageArrayAdapter adapter;

    public ItemRemovalListener(ImageListFragment fragment, int position, ImageArrayAdapter adapter) {
        this.fragment = fragment;
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.getActivity().runOnUiThread(new RemoveImageRunnable(new RemovalTask(this)));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
