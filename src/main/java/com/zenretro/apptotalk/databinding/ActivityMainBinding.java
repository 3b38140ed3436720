/*
 * Binds the main screen's layout to sixteen typed fields under a LinearLayout root: five Buttons,
 * six LinearLayouts, one SwitchButton and four TextViews. Either inflate overload inflates
 * activity_main and passes the tree to bind. bind resolves every ID in declaration order and
 * builds the holder only when all of them are found. The first absent ID ends the lookup with a
 * NullPointerException that names it. A caller therefore gets either a fully populated binding or
 * no binding at all.
 */
package com.zenretro.apptotalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenretro.apptotalk.R;
import com.suke.widget.SwitchButton;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonEnableNotificationAccess;

  @NonNull
  public final Button buttonGrantAccessibilityService;

  @NonNull
  public final Button buttonGrantStoragePermission;

  @NonNull
  public final Button buttonInstallWhatsapp;

  @NonNull
  public final Button buttonPlayVoiceNote;

  @NonNull
  public final LinearLayout layoutActiveStatus;

  @NonNull
  public final LinearLayout layoutDeviceIncompatible;

  @NonNull
  public final LinearLayout layoutMainContent;

  @NonNull
  public final LinearLayout layoutPermissionNotGranted;

  @NonNull
  public final LinearLayout layoutVoiceping;

  @NonNull
  public final LinearLayout layoutWhatsappNotInstalled;

  /**
   * SwitchButton comes from the com.suke.widget library rather than the platform, so the view at
   * switch_status must be of that class.
   */
  @NonNull
  public final SwitchButton switchStatus;

  @NonNull
  public final TextView textEnableNotificationAccess;

  @NonNull
  public final TextView textGrantAccessibilityService;

  @NonNull
  public final TextView textStatusDescription;

  @NonNull
  public final TextView textStatusTitle;

  /**
   * Private, so every instance comes from bind, with all sixteen arguments already checked for
   * null; the argument order must match the field order used in bind's final call.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonEnableNotificationAccess,
      @NonNull Button buttonGrantAccessibilityService,
      @NonNull Button buttonGrantStoragePermission, @NonNull Button buttonInstallWhatsapp,
      @NonNull Button buttonPlayVoiceNote, @NonNull LinearLayout layoutActiveStatus,
      @NonNull LinearLayout layoutDeviceIncompatible, @NonNull LinearLayout layoutMainContent,
      @NonNull LinearLayout layoutPermissionNotGranted, @NonNull LinearLayout layoutVoiceping,
      @NonNull LinearLayout layoutWhatsappNotInstalled, @NonNull SwitchButton switchStatus,
      @NonNull TextView textEnableNotificationAccess,
      @NonNull TextView textGrantAccessibilityService, @NonNull TextView textStatusDescription,
      @NonNull TextView textStatusTitle) {
    this.rootView = rootView;
    this.buttonEnableNotificationAccess = buttonEnableNotificationAccess;
    this.buttonGrantAccessibilityService = buttonGrantAccessibilityService;
    this.buttonGrantStoragePermission = buttonGrantStoragePermission;
    this.buttonInstallWhatsapp = buttonInstallWhatsapp;
    this.buttonPlayVoiceNote = buttonPlayVoiceNote;
    this.layoutActiveStatus = layoutActiveStatus;
    this.layoutDeviceIncompatible = layoutDeviceIncompatible;
    this.layoutMainContent = layoutMainContent;
    this.layoutPermissionNotGranted = layoutPermissionNotGranted;
    this.layoutVoiceping = layoutVoiceping;
    this.layoutWhatsappNotInstalled = layoutWhatsappNotInstalled;
    this.switchStatus = switchStatus;
    this.textEnableNotificationAccess = textEnableNotificationAccess;
    this.textGrantAccessibilityService = textGrantAccessibilityService;
    this.textStatusDescription = textStatusDescription;
    this.textStatusTitle = textStatusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept out of the inflater call so that parent supplies only layout parameters;
    // addView below attaches on request, and a true attachToParent with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its ID for the error message.
    int id;
    // Lookups run in field-name order from buttonEnableNotificationAccess to textStatusTitle; if
    // both switch_status and text_status_title are missing, id holds switch_status when the block
    // exits, so that is the ID reported.
    missingId: {
      id = R.id.button_enable_notification_access;
      Button buttonEnableNotificationAccess = rootView.findViewById(id);
      if (buttonEnableNotificationAccess == null) {
        break missingId;
      }

      id = R.id.button_grant_accessibility_service;
      Button buttonGrantAccessibilityService = rootView.findViewById(id);
      if (buttonGrantAccessibilityService == null) {
        break missingId;
      }

      id = R.id.button_grant_storage_permission;
      Button buttonGrantStoragePermission = rootView.findViewById(id);
      if (buttonGrantStoragePermission == null) {
        break missingId;
      }

      id = R.id.button_install_whatsapp;
      Button buttonInstallWhatsapp = rootView.findViewById(id);
      if (buttonInstallWhatsapp == null) {
        break missingId;
      }

      id = R.id.button_play_voice_note;
      Button buttonPlayVoiceNote = rootView.findViewById(id);
      if (buttonPlayVoiceNote == null) {
        break missingId;
      }

      id = R.id.layout_active_status;
      LinearLayout layoutActiveStatus = rootView.findViewById(id);
      if (layoutActiveStatus == null) {
        break missingId;
      }

      id = R.id.layout_device_incompatible;
      LinearLayout layoutDeviceIncompatible = rootView.findViewById(id);
      if (layoutDeviceIncompatible == null) {
        break missingId;
      }

      id = R.id.layout_main_content;
      LinearLayout layoutMainContent = rootView.findViewById(id);
      if (layoutMainContent == null) {
        break missingId;
      }

      id = R.id.layout_permission_not_granted;
      LinearLayout layoutPermissionNotGranted = rootView.findViewById(id);
      if (layoutPermissionNotGranted == null) {
        break missingId;
      }

      id = R.id.layout_voiceping;
      LinearLayout layoutVoiceping = rootView.findViewById(id);
      if (layoutVoiceping == null) {
        break missingId;
      }

      id = R.id.layout_whatsapp_not_installed;
      LinearLayout layoutWhatsappNotInstalled = rootView.findViewById(id);
      if (layoutWhatsappNotInstalled == null) {
        break missingId;
      }

      id = R.id.switch_status;
      // The generic findViewById infers SwitchButton from the variable's type, so a view with this
      // ID but another class throws ClassCastException here instead of reaching the null check.
      SwitchButton switchStatus = rootView.findViewById(id);
      if (switchStatus == null) {
        break missingId;
      }

      id = R.id.text_enable_notification_access;
      TextView textEnableNotificationAccess = rootView.findViewById(id);
      if (textEnableNotificationAccess == null) {
        break missingId;
      }

      id = R.id.text_grant_accessibility_service;
      TextView textGrantAccessibilityService = rootView.findViewById(id);
      if (textGrantAccessibilityService == null) {
        break missingId;
      }

      id = R.id.text_status_description;
      TextView textStatusDescription = rootView.findViewById(id);
      if (textStatusDescription == null) {
        break missingId;
      }

      id = R.id.text_status_title;
      TextView textStatusTitle = rootView.findViewById(id);
      if (textStatusTitle == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed; the cast to LinearLayout throws
      // ClassCastException if the layout's root has another type.
      return new ActivityMainBinding((LinearLayout) rootView, buttonEnableNotificationAccess,
          buttonGrantAccessibilityService, buttonGrantStoragePermission, buttonInstallWhatsapp,
          buttonPlayVoiceNote, layoutActiveStatus, layoutDeviceIncompatible, layoutMainContent,
          layoutPermissionNotGranted, layoutVoiceping, layoutWhatsappNotInstalled, switchStatus,
          textEnableNotificationAccess, textGrantAccessibilityService, textStatusDescription,
          textStatusTitle);
    }
    // getResourceName gives the package:type/name form of whichever ID was checked last before the
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
