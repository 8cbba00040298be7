/*
 * Binds the three views that MessagesFragment uses, looking each one up by id in the given source.
 * inject requires every view to be present and casts the list and the progress bar to their field
 * types, and reset sets the same three fields back to null.
 */
package com.lorvanix.fragment;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvanix.R;

public class MessagesFragment$$ViewInjector<T extends com.lorvanix.fragment.MessagesFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the finder's error when this id is missing from
    // the source.
    view = finder.findRequiredView(source, R.id.layoutSadIcon, "field 'vLayoutSadIcon'");
    target.vLayoutSadIcon = view;
    view = finder.findRequiredView(source, R.id.messagesList, "field 'vListView'");
    target.vListView = finder.castView(view, R.id.messagesList, "field 'vListView'");
    view = finder.findRequiredView(source, R.id.messagesProgress, "field 'vProgressBar'");
    target.vProgressBar = finder.castView(view, R.id.messagesProgress, "field 'vProgressBar'");
  }

  @Override public void reset(T target) {
    target.vLayoutSadIcon = null;
    target.vListView = null;
    target.vProgressBar = null;
  }
}
