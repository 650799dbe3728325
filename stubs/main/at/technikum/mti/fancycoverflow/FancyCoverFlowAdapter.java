// Stand-in: the cover flow's adapter base, written for this project (see FancyCoverFlow.java).
// Subclasses build each item in getCoverFlowItem(position, convertView, parent).
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {
    public abstract View getCoverFlowItem(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This stub returns the item unwrapped, unlike FancyCoverFlowAdapter, which places it
        // inside its own wrapper view.
        return getCoverFlowItem(position, convertView, parent);
    }
}
