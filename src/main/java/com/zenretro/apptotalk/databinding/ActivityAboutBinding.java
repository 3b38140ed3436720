/*
 * Binds the about screen's layout, which has a LinearLayout root and two TextViews, so that
 * callers reach the root and both text views as fields. Each inflate overload hands its inflated
 * tree to bind. bind finds each view by ID and builds the holder. The one-argument overload
 * inflates with no parent.
 */
package com.zenretro.apptotalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenretro.apptotalk.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textLink;

  @NonNull
  public final TextView textVersion;

  /**
   * Private, so bind is the only place instances come from; each field is set once here and is
   * final afterwards.
   */
  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull TextView textLink,
      @NonNull TextView textVersion) {
    this.rootView = rootView;
    this.textLink = textLink;
    this.textVersion = textVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so the parent only supplies layout
    // parameters; attachment happens below, and a true attachToParent therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its ID for the error message.
    int id;
    missingId: {
      id = R.id.text_link;
      TextView textLink = rootView.findViewById(id);
      if (textLink == null) {
        break missingId;
      }

      id = R.id.text_version;
      TextView textVersion = rootView.findViewById(id);
      if (textVersion == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root view is not a LinearLayout.
      return new ActivityAboutBinding((LinearLayout) rootView, textLink, textVersion);
    }
    // getResourceName turns the first absent ID into its full package:type/name form; if both
    // views are missing, the message names text_link because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
