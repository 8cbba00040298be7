/*
 * EditText that refuses newlines and keeps its text within maxLines lines. After inflation, a
 * watcher snapshots the text and cursor before each edit. After the edit it restores that
 * snapshot, or ends it with an ellipsis when the lines overflow. setMaxLines stores the limit and
 * crops text already present.
 */
package com.lorvanix.component;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class LimitedEditText extends EditText {

	/**
	 * Stored here because getMaxLines is overridden to return this value. TextView's constructor
	 * sets it from a maxLines attribute before this initializer runs, so that value is kept, and
	 * 1 applies only when it set none.
	 */
	private int maxLines = this.maxLines > 0 ? this.maxLines : 1;
	private boolean forceEllipsized = false;

	public LimitedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LimitedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LimitedEditText(Context context) {
		super(context);
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		super.setMaxLines(maxLines);
		cropText();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		TextWatcher textChangedWatcher = new TextWatcher() {
			private String text;
			private int beforeCursorPosition = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				text = s.toString();
				beforeCursorPosition = start;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher detaches itself around setText, which would otherwise call it again
				// recursively.
				removeTextChangedListener(this);
				if (s.toString().contains("\n")) {
					setText(text);
					setSelection(beforeCursorPosition);
				} else {
					try {
						if (getLineCount() > maxLines) {            
							// Trims the pre-edit snapshot, not the new text: "abcdef" over the
							// limit becomes "abcd…". A snapshot under two characters throws here
							// and the catch restores it.
							String ellipsizedText = text.substring(0, text.length() - 2) + "…";
							setText(ellipsizedText);
							setSelection(Math.min(beforeCursorPosition, ellipsizedText.length()));
							forceEllipsized = true;
						} else if (forceEllipsized) {
							// A shorter result means a deletion: "abcd…" loses its last character
							// to become "abcd" and the flag clears. Any other edit while
							// ellipsized is reverted.
							if (s.length() < text.length()) {
								String trimmedText = text.substring(0, text.length() - 1);
								setText(trimmedText);
								if (beforeCursorPosition > trimmedText.length()) {
									beforeCursorPosition = trimmedText.length();
								}
								setSelection(beforeCursorPosition);
								forceEllipsized = false;
							} else {
								setText(text);
								setSelection(beforeCursorPosition);
							}
						}
					} catch (Exception e) {
						setText(text);
						setSelection(beforeCursorPosition);
					}
				}
				addTextChangedListener(this);
			}
		};

		addTextChangedListener(textChangedWatcher);
	}

	public void cropText() {
		try {
			if(getLineCount() > maxLines) {
				Layout layout = getLayout();
				String text = getText().toString();
				int beginIndex = 0; int endIndex = 0;
				String croppedText = "";
				for (int i = 0; i < maxLines; i++) {
					// Joins the first maxLines layout lines and swaps the last two characters for
					// an ellipsis. Any exception is only logged, and the text is left as it was.
					endIndex = layout.getLineEnd(i);
					croppedText += text.substring(beginIndex, endIndex);
					beginIndex = endIndex;
				}
				croppedText = croppedText.substring(0, croppedText.length() - 2) + "…";
				setText(croppedText);
			}
		} catch (Exception e) {
			Log.e("LimitedEditTextTag", "cropText failed", e);
		}
	}



}
