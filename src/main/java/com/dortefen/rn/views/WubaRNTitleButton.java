/*
 * A button that shortens its title to a few characters followed by an ellipsis.
 */
package com.dortefen.rn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

public class WubaRNTitleButton extends Button {

	public WubaRNTitleButton(Context context) {
		super(context);
	}

	public WubaRNTitleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WubaRNTitleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean shortTitle = false;

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (text != null && !"".equals(text)) {
			int length = shortTitle ? 2 : 3;
			// Text longer than length plus one is cut: with length 3, ABCDE becomes ABC... while
			// ABCD stays. This class never sets shortTitle to true, so length is 3 here.
			text = text.length() > length + 1 ? (text.subSequence(0, length) + "...") : text;
		}
		super.setText(text, type);
	}
}
