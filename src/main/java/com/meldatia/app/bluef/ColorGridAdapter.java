/*
 * Feeds a grid with one cell per color string, drawing each as a filled circle and highlighting
 * the cell at selectedIndex. Each string must be a form Color.parseColor accepts, such as
 * "#FF8000". Calling setSelectedIndex stores the new index and redraws the grid through
 * notifyDataSetChanged.
 */
package com.meldatia.app.bluef;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.languanghuyan.gkn.R;

public class ColorGridAdapter extends BaseAdapter {
	private Context context;
	private String[] colors;
	int selectedIndex;
	
	public ColorGridAdapter(Context context, String[] colors, int current) {
		this.context = context;
		this.colors = colors;
		selectedIndex = current;
	}
	
	@TargetApi(16)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they are, so both branches below set the background;
		// without the reset to 0, a reused cell could keep an old highlight.
		View cell = convertView;
		if (cell == null) {		
			cell = View.inflate(context, R.layout.grid_cell, null);
		}

		AppUtils.setCircleColor(cell.findViewById(R.id.cell), Color.parseColor(colors[position]));
		
		if(position == selectedIndex) {
			cell.setBackgroundResource(R.drawable.hilite);
		} else {
			cell.setBackgroundResource(0);
		}
		return cell; 
	}
	
	@Override
	public int getCount() {
		return colors.length;
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}
	
}
