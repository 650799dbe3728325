/*
 * Feeds a FancyCoverFlow widget with image views built from an array of drawable resource ids, one
 * item per id. Item size comes from the scale given to the constructor, and a recycled view only
 * gets its image replaced.
 */
package com.dranodex.soldev.comm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

public class CoverFlowAdapter extends FancyCoverFlowAdapter {
    private float scale = 0.1F;
    private int[] imageIds = null;

    public CoverFlowAdapter(float scale, int[] IdList) {
        this.imageIds = IdList;
        this.scale = scale;
    }

    @Override
    public View getCoverFlowItem(int position, View convertView, ViewGroup parent) {
        // Both sides are divided by scale and then by 1.5, and the result is truncated. With scale
        // 0.1 the item is 229/0.1/1.5 = 1526 by 185/0.1/1.5 = 1233 pixels.
        int itemWidth = (int) (229.0F / this.scale / 1.5F);
        int itemHeight = (int) (185.0F / this.scale / 1.5F);
        ImageView imgView;
        if (convertView == null) {
            imgView = new ImageView(parent.getContext());
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgView.setLayoutParams(new FancyCoverFlow.LayoutParams(itemWidth, itemHeight));
        } else {
            // A recycled view keeps the layout and scale type it was given when it was created.
            imgView = (ImageView) convertView;
        }

        imgView.setImageResource(this.getImageId(position));
        return imgView;
    }

    public Integer getImageId(int position) {
        // A position outside the array throws ArrayIndexOutOfBoundsException.
        return this.imageIds[position];
    }

    public int getCount() {
        return this.imageIds.length;
    }

    public Object getItem(int position) {
        return this.getImageId(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }
}
