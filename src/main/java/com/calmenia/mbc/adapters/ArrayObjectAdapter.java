/*
 * Base list adapter that holds the items and splits row creation into two hooks. newView inflates
 * the layout given to the constructor when no recycled view is offered, and bindView fills the row
 * for the item at that position. getView drives both, so subclasses override newView to attach a
 * holder tag and bindView to read it back. add, remove and setItems each trigger
 * notifyDataSetChanged.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ArrayObjectAdapter <T> extends BaseAdapter
{
    private Context mContext;
    private int mResource;
    private LayoutInflater mInflater;
    /**
     * volatile makes a list swapped in by setItems visible to other threads; it does not guard the
     * list's contents.
     */
    private volatile ArrayList<T> mObjects;

    // Indicates whether or not #notifyDataSetChanged() must be called whenever
    // #add(Object), #remove(Object) or #setItems(ArrayList) is invoked
    private boolean mNotifyOnChange = true;

    ArrayObjectAdapter(Context context, int resource)
    {
        init(context, resource, new ArrayList<T>());
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object)
    {
        mObjects.add(object);
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object)
    {
        mObjects.remove(object);
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        // Resets the flag after every notification, so a false value would last only until the
        // next notify.
        mNotifyOnChange = true;
    }

    private void init(Context context, int resource, ArrayList<T> objects)
    {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mObjects = objects;
    }

    private Context getContext()
    {
        return mContext;
    }

    @Override
    public int getCount()
    {
        // A null list, for example from setItems(null), counts as empty.
        return mObjects!=null ? mObjects.size() : 0;
    }

    @Override
    public T getItem(int position)
    {
        // Out-of-range positions and a null list return null instead of throwing; the subclasses'
        // bindView return early on null.
        if (mObjects==null || position < 0 || position >= mObjects.size()) {return null;}

        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createViewFromResource(position, convertView, parent);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent)
    {
        View view;
        Context context = getContext();


        // Recycled views skip inflation and go straight to bindView, so whatever newView set up
        // stays with the view across items.
        if (convertView == null)
        {
            view = newView(context, parent, position);
        }
        else
        {
            view = convertView;
        }

        bindView(view, context, getItem(position), position);

        return view;
    }

    View newView(Context context, ViewGroup parent, int position)
    {
        if (mResource == 0)
        {
            // A zero resource id cannot be inflated, so a subclass built without a layout must
            // override newView.
            throw new RuntimeException("newView method must be redifined if no resourceId is used.");
        }
        return mInflater.inflate(mResource, parent, false);
    }

    public void setItems(ArrayList<T> items)
    {
        // Keeps the caller's list object itself, so later changes the caller makes to it show
        // after the next notify.
        mObjects = items;
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    void bindView(View view, Context context, T object, int position)
    {
        // The default binds nothing; subclasses call it first and then fill their own views.
        return;
    }

}
