/*
 * Binds the views of a DeletedPostActivity to its fields. inject looks up each required id in the
 * source through the finder, casts it to the field's type and stores it on the target. reset sets
 * the same seven fields back to null. DeletedPostActivity.onCreate triggers this binding through
 * ButterKnife.inject(this), so every field listed here is filled before that method reads any of
 * them.
 */
package com.lorvanix.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorvanix.R;

public class DeletedPostActivity$$ViewInjector<T extends com.lorvanix.activity.DeletedPostActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The quoted description names the field, so a missing view is reported against the field it
    // was meant for.
    view = finder.findRequiredView(source, R.id.parent, "field 'vParent'");
    target.vParent = finder.castView(view, R.id.parent, "field 'vParent'");
    view = finder.findRequiredView(source, R.id.place, "field 'vPlaceTextView'");
    target.vPlaceTextView = finder.castView(view, R.id.place, "field 'vPlaceTextView'");
    view = finder.findRequiredView(source, R.id.text, "field 'vMessageTextView'");
    target.vMessageTextView = finder.castView(view, R.id.text, "field 'vMessageTextView'");
    view = finder.findRequiredView(source, R.id.image, "field 'vPhotoImageView'");
    target.vPhotoImageView = finder.castView(view, R.id.image, "field 'vPhotoImageView'");
    view = finder.findRequiredView(source, R.id.gifParent, "field 'vGifParent'");
    // vGifParent and vPostBodyParent are declared as plain View, so the found view is stored
    // without a cast.
    target.vGifParent = view;
    view = finder.findRequiredView(source, R.id.gifImageView, "field 'vGifImageView'");
    target.vGifImageView = finder.castView(view, R.id.gifImageView, "field 'vGifImageView'");
    view = finder.findRequiredView(source, R.id.postBodyParent, "field 'vPostBodyParent'");
    target.vPostBodyParent = view;
  }

  /**
   * Clears every bound field so the target keeps no references to the views after reset.
   */
  @Override public void reset(T target) {
    target.vParent = null;
    target.vPlaceTextView = null;
    target.vMessageTextView = null;
    target.vPhotoImageView = null;
    target.vGifParent = null;
    target.vGifImageView = null;
    target.vPostBodyParent = null;
  }
}
