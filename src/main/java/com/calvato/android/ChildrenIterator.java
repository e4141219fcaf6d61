/*
 * Walks a ViewGroup's direct children by index. hasNext rereads the child count each time, and
 * next casts to T unchecked, so a mismatched child fails where the caller uses it.
 */
package com.calvato.android;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Recorre els fills directes d'un ViewGroup
public class ChildrenIterator<T extends View> implements Iterator<T> {

	private ViewGroup grup;
	private int posicio = 0;

	public ChildrenIterator(ViewGroup grup) {
		this.grup = grup;
	}

	@Override
	public boolean hasNext() {
		return posicio < grup.getChildCount();
	}

	@SuppressWarnings("unchecked")
	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return (T) grup.getChildAt(posicio++);
	}
}
