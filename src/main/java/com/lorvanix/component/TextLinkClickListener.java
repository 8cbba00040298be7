package com.lorvanix.component;

import android.view.View;

/**
 * Listener for clicks on links in text.
 */
public interface TextLinkClickListener {
	/**
	 * Handle text link click.
	 * @param widget the view containing the clicked link.
	 * @param url the target of the clicked link.
	 */
	void onTextLinkClick(View widget, String url);
}
