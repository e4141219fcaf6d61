/*
 * A plain TextView subclass: each constructor only forwards to the matching TextView constructor,
 * so it inflates from layout XML like a TextView.
 */
package com.calvato.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class Mytextview extends TextView {

	public Mytextview(Context context) {
		super(context);
	}

	public Mytextview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Mytextview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
