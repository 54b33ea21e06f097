/*
 * Backs a settings list made of plain items and section headers, both stored in one list of title
 * and subtitle pairs. Header positions are recorded in a sorted set, and getItemViewType checks
 * that set to choose between two row layouts, so a recycled view is reused only for a row of the
 * same kind. Every add or clear calls notifyDataSetChanged so the list redraws. Headers carry an
 * empty subtitle bound to a hidden text view, which lets getView bind both kinds the same way.
 */
package com.zenvetra.sherlockprofessionalcolorsystem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetra.sherlockprofessionalcolorsystem.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class SettingsListAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private LayoutInflater mInflater;

    /**
     * Each entry is a two-element array: index 0 holds the title and index 1 the subtitle.
     */
    private ArrayList<String[]> mData = new ArrayList<>();
    /**
     * Indexes into mData that are headers; they stay valid because entries are only appended, so
     * recorded positions never shift.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    public SettingsListAdapter(Context mContext) {
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem (final String title,final String subtitle) {
        String [] item = { title,subtitle };
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String title) {
        String [] item = { title,"" };
        mData.add(item);
        // Right after the add, the header's index is size minus one; with three entries already
        // present, it lands at 3.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, 0 and 1, because the
        // list view keeps one recycle pool per type.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String [] getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the position rather than the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.settings_list_item, null);
                    holder.titleView = convertView.findViewById(R.id.textTitle);
                    holder.subtitleView = convertView.findViewById(R.id.textSubtitle);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.settings_list_header, null);
                    holder.titleView = convertView.findViewById(R.id.textSeparator);
                    holder.subtitleView = convertView.findViewById(R.id.hiddenText);
                    break;
            }
            // The holder is tagged so the else branch can recover it; recycled views come back
            // only for the same type, so the holder's views match the row's layout.
            convertView.setTag(holder);
        } else {
            holder =  (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(mData.get(position)[0]);
        holder.subtitleView.setText(mData.get(position)[1]);
        return convertView;
    }

    public void clearSettingsList() {
        // Both collections are reset together, so no header position ever points past the end of
        // the data.
        mData = new ArrayList<>();
        sectionHeader = new TreeSet<>();
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
    }

}
