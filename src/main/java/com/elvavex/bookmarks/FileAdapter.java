/*
 * Shows a list of files in an Android list view, one row per file with only its name. Rows come
 * from the given layout resource and are reused when the view passes one back. The row at the
 * active position gets highlight colours.
 */
package com.elvavex.bookmarks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends BaseAdapter {

	private final int rowResID;
	private final LayoutInflater inflate;
	private ArrayList<File> list;
	/**
	 * Position of the highlighted row. -1 matches no position, so no row is highlighted. Changing
	 * it does not redraw anything; a row picks it up on its next getView call.
	 */
	private int active = -1;
	
    public FileAdapter(Context context, int rowResID, ArrayList<File> list) {
    	super();
    	this.rowResID = rowResID;
    	this.list = list;
    	this.inflate = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setActive(int _active) {
    	active = _active;
    }

    public int getActive() {
    	return active;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		File f = list.get(position);
    	
		if (null == v) {
			v = inflate.inflate(rowResID, parent, false);
		}
		
		TextView tv = (TextView) v.findViewById(com.elvavex.bmlib.R.id.fileListRow);
		
		String name = f.getName();
		tv.setText(name);
		
    	// Both branches set colours because a reused row may still carry another position's
    	// highlight.
    	if (position == active) {
    		v.setBackgroundColor(0xFFF8B800);
    	    tv.setTextColor(Color.BLACK);
    	}
    	else {
    		v.setBackgroundColor(0x50404040);
    	    tv.setTextColor(0xFFD0D0D0);
    	}
		
		return v;
	}
}
