package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Adapter de la grille des photos (PrendrePhotoActivity, RecapitulatifActivity). Each cell is a
 * square image built in code; an item without a bitmap gives an empty cell.
 */
public class MyAdapter extends BaseAdapter
{
    private Context mContext;
    private List<Item> items;

    public MyAdapter(Context context, List<Item> items)
    {
        mContext = context;
        this.items = items;
    }

    /**
     * One cell: photoPrise tells a real photo from a placeholder.
     */
    public static class Item
    {
        public boolean photoPrise;
        private Bitmap photo;

        public Item(boolean photoPrise, Bitmap photo)
        {
            this.photoPrise = photoPrise;
            this.photo = photo;
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Item getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        SquareImageView image;
        if (view == null)
        {
            image = new SquareImageView(mContext);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else
        {
            image = (SquareImageView) view;
        }

        image.setImageBitmap(items.get(position).photo);

        return image;
    }
}
