/*
 * Binds the feedback screen's layout, which has a LinearLayout root, to four typed view fields: a
 * Button, an EditText, a FrameLayout and a TextView. Both inflate overloads end in bind. bind
 * looks up the four IDs in a fixed order and builds the holder only when all of them resolve.
 * Otherwise it throws before any instance exists, so callers never see a partly filled binding.
 */
package com.zenretro.apptotalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenretro.apptotalk.R;

public final class ActivityFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSendFeedback;

  @NonNull
  public final EditText editFeedbackDetails;

  @NonNull
  public final FrameLayout layoutFeedbackDetails;

  @NonNull
  public final TextView textReadLogs;

  /**
   * Private constructor reached only from bind, which has already checked every argument for null.
   */
  private ActivityFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonSendFeedback, @NonNull EditText editFeedbackDetails,
      @NonNull FrameLayout layoutFeedbackDetails, @NonNull TextView textReadLogs) {
    this.rootView = rootView;
    this.buttonSendFeedback = buttonSendFeedback;
    this.editFeedbackDetails = editFeedbackDetails;
    this.layoutFeedbackDetails = layoutFeedbackDetails;
    this.textReadLogs = textReadLogs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent for layout parameters but false for attachment; addView then
    // attaches only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its ID for the error message.
    int id;
    // IDs are tried in the order the fields are declared; for example, if edit_feedback_details
    // and text_read_logs are both absent, id still holds edit_feedback_details when the block is
    // left.
    missingId: {
      id = R.id.button_send_feedback;
      Button buttonSendFeedback = rootView.findViewById(id);
      if (buttonSendFeedback == null) {
        break missingId;
      }

      id = R.id.edit_feedback_details;
      // findViewById infers the target type from the variable, so a view with this ID but a
      // different class throws ClassCastException here rather than returning null.
      EditText editFeedbackDetails = rootView.findViewById(id);
      if (editFeedbackDetails == null) {
        break missingId;
      }

      id = R.id.layout_feedback_details;
      FrameLayout layoutFeedbackDetails = rootView.findViewById(id);
      if (layoutFeedbackDetails == null) {
        break missingId;
      }

      id = R.id.text_read_logs;
      TextView textReadLogs = rootView.findViewById(id);
      if (textReadLogs == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout, matching getRoot's return type.
      return new ActivityFeedbackBinding((LinearLayout) rootView, buttonSendFeedback,
          editFeedbackDetails, layoutFeedbackDetails, textReadLogs);
    }
    // The resource name of the first absent ID becomes part of the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
