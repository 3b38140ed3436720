/*
 * Binds the logs screen's layout to one TextView held inside a ScrollView root. inflate produces
 * the view tree and passes it to bind, which finds the text view and builds the holder. If the
 * text view is absent, bind throws.
 */
package com.zenretro.apptotalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenretro.apptotalk.R;

public final class ActivityLogsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView textLogs;

  /**
   * Only bind calls this, after confirming textLogs is non-null.
   */
  private ActivityLogsBinding(@NonNull ScrollView rootView, @NonNull TextView textLogs) {
    this.rootView = rootView;
    this.textLogs = textLogs;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only contributes layout parameters here; a true attachToParent then adds the
    // view, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its ID for the error message.
    int id;
    missingId: {
      id = R.id.text_logs;
      TextView textLogs = rootView.findViewById(id);
      if (textLogs == null) {
        break missingId;
      }

      // Unlike the other screens, the root is cast to ScrollView, and the cast fails with
      // ClassCastException if the layout's root is anything else.
      return new ActivityLogsBinding((ScrollView) rootView, textLogs);
    }
    // Only text_logs is looked up, so the message can name only that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
