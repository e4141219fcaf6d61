/*
 * A ProgressDialog that reads the android:tint colour from its context's theme when constructed
 * and, each time it is shown, applies that colour as a SRC_ATOP colour filter to the views yielded
 * for the content area. The nested Builder keeps the AlertDialog.Builder call style but configures
 * this dialog directly and hands it back from create.
 */
package com.calvato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Iterator;

public class MyColorDialog extends ProgressDialog
{
	/**
	 * Zero stands for no tint, so a theme tint of fully transparent black is also treated as none.
	 */
	private static int NONE = 0;

	private int tint = NONE;

	protected MyColorDialog(Context context) 
	{
		super(context);
		init();
		
	}
	
	protected MyColorDialog(Context context, int theme) 
	{
		super(context, theme);
		init();
	}

	private void init() 
	{
		Resources.Theme theme = getContext().getTheme();
		
		TypedArray attrs = theme.obtainStyledAttributes(new int[]{android.R.attr.tint});
		
		// Falls back to NONE when the theme does not define the attribute.
		tint = attrs.getColor(0, NONE);
		attrs.recycle();
	}

	@Override
	public void show() 
	{
		// Tinting comes after super.show because the content views only exist once the dialog has
		// been shown.
		super.show();
		
		setTint(tint);
	}
	
	public void setTint(int tint) 
	{
		this.tint = tint;
		
		if(tint == NONE) return;

		Iterator<View> vi = iterator(android.R.id.content);
		
		while(vi.hasNext()) 
			tintView(vi.next(), tint);
	}
	
	private static void tintView(View v, int tint) 
	{
		if(v == null) return;
		
		final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;

		if(v instanceof ImageView) 
		{
			// If it's an ImageView, take its drawable

			Drawable d = ((ImageView)v).getDrawable();
			
			if(d == null) return;
			
			// mutate keeps the colour filter from reaching other views that share the same
			// drawable state.
			d.mutate().setColorFilter(tint, mode);
		}
		else
		{
			Drawable d = v.getBackground();
			if(d == null) return;
			d.mutate().setColorFilter(tint, mode);
		}
	}

	/**
	 * cancel, unlike dismiss in setPositiveButton, also fires any OnCancelListener set on the
	 * dialog.
	 */
	public void setCancelButton(Button button)
	{
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				cancel();
			}
		});
	}

	public void setPositiveButton(Button button) 
	{
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});
	}

	
	public Iterator<View> iterator(int res) 
	{
		// Assumes the view with this id is a ViewGroup.
		ViewGroup vg = (ViewGroup)findViewById(res);

		return new ChildrenIterator<View>(vg);
	}

	
	public static class Builder extends AlertDialog.Builder
	{
		/**
		 * Created together with the builder, so create returns this same instance on every call.
		 */
		private ProgressDialog dialog;
		
		public Builder(Context context) 
		{
			super(context);
			
			dialog = new MyColorDialog(context);
		}

		public Builder(Context context, int theme)
		{
			// Only the dialog receives the theme, and the base builder's own dialog is never used.
			super(context);
			
			dialog = new MyColorDialog(context, theme);
		}
		
		@Override
		public ProgressDialog create() 
		{
			return dialog;
		}
		
		@Override
		public Builder setMessage(CharSequence message) 
		{
			dialog.setMessage(message);
			
			return this;
		}

		@Override
		public Builder setTitle(CharSequence title) 
		{
			dialog.setTitle(title);
			
			return this;
		}

		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) 
		{
			// Maps the builder call onto the dialog's positive button slot.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
			
			return this;
		}

		@Override
		public Builder setIcon(int iconId) 
		{
			dialog.setIcon(iconId);
			
			return this;
		}
	}
}
