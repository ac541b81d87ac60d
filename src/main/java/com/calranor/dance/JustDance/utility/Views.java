package com.calranor.dance.JustDance.utility;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups in a view tree.
 */
public class Views {

	/**
	 * Returns every view below the root (the root itself not included) that is an instance of the
	 * given class, depth first in child order.
	 */
	public static <T extends View> List<T> find(ViewGroup root, Class<T> type) {
		List<T> result = new ArrayList<T>();
		find(root, type, result);
		return result;
	}

	private static <T extends View> void find(ViewGroup root, Class<T> type, List<T> result) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof ViewGroup) {
				find((ViewGroup) child, type, result);
			}
		}
	}
}
