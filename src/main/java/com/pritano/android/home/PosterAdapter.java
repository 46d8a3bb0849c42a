/*
 * Supplies poster images to the home banner gallery as an endless strip. getCount reports
 * Integer.MAX_VALUE, and getItem folds any position back onto the loaded posters with a modulo
 * over imageNumber, which the fragment sets from each poster response. getView draws a fixed-size
 * image and tags it with its poster for the gallery click handler.
 */
package com.pritano.android.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.Proto;
import com.pritano.android.data.AbstractBoxAdapter;
import com.pritano.android.util.Util;

public class PosterAdapter extends AbstractBoxAdapter<Proto.Poster> {    
    private final int destWidth;
    private final int destHeight;
    private CupFragment cupFragment;
    private int imageNumber = 0;
    private final CupApplication application;    

    public PosterAdapter(Context context, CupApplication application, int destWidth, int destHeight) {
        super(context);
        this.application = application;
        this.destWidth = destWidth;
        this.destHeight = destHeight;
    }
    
    @Override
    public int getCount() {
        // Makes the gallery effectively endless, so it can keep scrolling forward.
        return Integer.MAX_VALUE;
    }

    public void setParentFragment(CupFragment parentFragment) {
        this.cupFragment = parentFragment;
    }
    
    public void setImageNumber(int num) {
        imageNumber = num;
    }

    @Override
    public Proto.Poster getItem(int position) {
        // Before the count is set, no position maps to a poster, so views render with no image and
        // a null tag.
        if (imageNumber == 0) {
            return null;
        }
        
        if (position == 0) {
            return super.getItem(position);
        }
        
        // E.g. 3 posters at position 7 give 7 % 3 = 1, the second poster.
        int realPosition = position % imageNumber;
        Proto.Poster poster = super.getItem(realPosition);
        return poster;
    }

    @Override
    public long getItemId(int position) {            
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null || 
        		(convertView != null && !Util.isSameClass(convertView.getTag(), ViewHolder.class))) {
            ImageView posterView = new ImageView(context);
            convertView = posterView;
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Proto.Poster poster = getItem(position);
        if (poster != null) {
            Proto.Image image = listBox.getDataStore().getImageByKey(poster.getPhotoKey());
            application.displayImage(image.getUrlBase(), 
            		viewHolder.posterView, R.drawable.fakeposter, null);
        }
        // Every slot gets the width and height computed by the fragment, and FIT_XY stretches the
        // image to fill it.
        convertView.setLayoutParams(new Gallery.LayoutParams(destWidth, destHeight));
        ((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
        viewHolder.position = position;
        viewHolder.posterView.setTag(poster);
        return convertView;
    }

    private class ViewHolder {
        ImageView posterView;
        int position;
        
        ViewHolder(View convertView) {
        	this.posterView = (ImageView)convertView;
        }
    }
}
