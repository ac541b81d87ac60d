package com.calranor.dance.JustDance.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Debug view of the dance screen: it takes a new random colour each time the move it is given
 * changes, so a glance shows when the scorer moves on to the next move.
 */
public class MSVRandomColorView extends View {
	
	private final Random random = new Random();
	private int currentMove = Integer.MIN_VALUE;

	public MSVRandomColorView(Context context) {
		super(context);
	}

	public MSVRandomColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Repeated calls with the same move keep the colour.
	 */
	public void changeColor(int moveId) {
		if (moveId != currentMove) {
			currentMove = moveId;
			setBackgroundColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
		}
	}
}
