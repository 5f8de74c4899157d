/*
 * Turns a list of RecordExt into list rows that show a title, then either the URL or a folder
 * label, and an icon. getView reuses convertView and loads each bookmark's bitmap only when it is
 * first needed. Exactly one position, kept in active, is drawn with highlight colours.
 */
package com.elvavex.bookmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavex.bmlib.R;

import java.util.ArrayList;

public class BookmarkAdapter	extends BaseAdapter {
	private final int rowResID;
	private ArrayList<RecordExt> list;
	private final LayoutInflater inflate;
	/**
	 * -1 matches no row because positions start at 0, so nothing is highlighted.
	 */
	private int active = -1;
	
	public BookmarkAdapter(Context context, int id, ArrayList<RecordExt> list, int active) {
		rowResID = id;
		this.list = list;
		this.active = active;
		inflate = LayoutInflater.from(context);
	}
	
	@Override public int getCount() { return list.size(); }
	@Override public Object getItem(int position) { return list.get(position); }
	/**
	 * Ids are list positions, not database ids, so they change whenever the list is reordered.
	 */
	@Override public long getItemId(int position) { return position; }
	public void setActive(int i) { active = i; }
	public int getActive() { return active; }
	/**
	 * Matches by reference (==), so a different but equal RecordExt gives -1.
	 */
	public int getPos(RecordExt r) {
		for(RecordExt b : list)
			if(b == r) return list.indexOf(b);
		
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordExt r;
		
		r = list.get(position);
				
		if (null == convertView)
			convertView = inflate.inflate(rowResID, parent, false);
		
		TextView title = (TextView)convertView.findViewById(R.id.listRow);
		title.setText(r.title);
		
		TextView url = (TextView)convertView.findViewById(R.id.url);
		
		if(r.isFolder) {
			url.setText(R.string.folder);
		}
		else
			url.setText(r.url);
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.listIcon);
		
		if(r.isFolder) {
			icon.setImageResource(R.drawable.folder);
		} else {
			// When setBitmap leaves bm null, the earth drawable is shown, and the load is tried
			// again on the next getView.
			if(r.bm == null)
				r.setBitmap();
			
			if(r.bm == null)
				icon.setImageResource(R.drawable.earth);
			else
				icon.setImageBitmap(r.bm);
		}
		
		// Both branches set every colour because a reused row keeps the colours of the row it
		// showed before.
		if(position == active) {
			convertView.setBackgroundColor(0xfff8b800);
			title.setTextColor(0xff000000);
			url.setTextColor(0xff000000);
		} else {
			convertView.setBackgroundColor(0x50000000);
			title.setTextColor(0xffd0d0d0);
			url.setTextColor(0xffb0b0b0);
		}
		
		return convertView;
	}
	
	/**
	 * Returns the left edge of the title view inside the row, which is the width taken by the icon
	 * before the text.
	 */
	public int getIconWidth(View v) {
		return v.findViewById(R.id.listRow).getLeft();
	}
}
