/*
 * Shows archive files as one text row each, built from the file's date and size in megabytes. The
 * single text view is cached in a ViewHolder tag when the row is inflated and filled in bindView.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ArchiveFile;

public class AdminArchiveFileAdapter extends ArrayObjectAdapter<ArchiveFile>
{
    public AdminArchiveFileAdapter(Context context) {super(context, R.layout.row_archive_file);}

    static class ViewHolder
    {
        TextView tv_file = null;
    }

    @Override
    protected View newView(Context context, ViewGroup parent, int position)
    {
        View v = super.newView(context, parent, position);
        ViewHolder newholder = new ViewHolder();
        newholder.tv_file = v.findViewById(R.id.tv_file);

        v.setTag(newholder);
        return v;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return super.getView(position, convertView, parent);
    }

    @Override
    protected void bindView(View view, Context context, ArchiveFile archive, int position)
    {
        super.bindView(view, context, archive, position);

        ViewHolder holder = (ViewHolder) view.getTag();
        // getItem passes null for an out-of-range position, and the row is then left unbound.
        if (archive==null)
        {
            return;
        }

        // The date and the size are the two format arguments of the file_in_mb string.
        holder.tv_file.setText(context.getString(R.string.file_in_mb, archive.sDate,archive.sSizeMb));
    }
}
