/*
 * Sizes a ListView to the summed height of all its rows plus dividers, so it can sit unscrolled
 * inside another scrolling container. It does nothing when no adapter is set.
 */
package com.calvato.android;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utility {

	// Dona a la llista l'alcada de totes les seves files, per poder-la posar dins d'un ScrollView
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) return;

		int alcada_total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View fila = adapter.getView(i, null, listView);
			fila.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			alcada_total += fila.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 40 px with a 2 px divider give 120 + 2 × 2 =
		// 124, and an empty adapter gives 0.
		params.height = alcada_total + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
