/*
 * Collects the settings dialog's three switches, its update button, update status text and version
 * text from a LinearLayout-rooted layout into final typed fields. inflate builds the tree from
 * R.layout.dialog_settings and optionally attaches it. bind then resolves the six ids in declared
 * order and returns a complete binding, or throws with the name of the first id not found. Every
 * field is checked once in bind and never reassigned, so callers can use them without null checks.
 */
package uk.co.lannevia.riderintercom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import uk.co.lannevia.riderintercom.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchMaterial announceSwitch;

  @NonNull
  public final SwitchMaterial tonesSwitch;

  @NonNull
  public final MaterialButton updateButton;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final SwitchMaterial windSwitch;

  /**
   * Private; instances come only through bind, which passes views already proven non-null.
   */
  private DialogSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial announceSwitch, @NonNull SwitchMaterial tonesSwitch,
      @NonNull MaterialButton updateButton, @NonNull TextView updateStatus,
      @NonNull TextView versionText, @NonNull SwitchMaterial windSwitch) {
    this.rootView = rootView;
    this.announceSwitch = announceSwitch;
    this.tonesSwitch = tonesSwitch;
    this.updateButton = updateButton;
    this.updateStatus = updateStatus;
    this.versionText = versionText;
    this.windSwitch = windSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, leaving the root detached and without parent layout parameters.
   */
  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent contributes only layout parameters here. Attaching happens through addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Checks run announceSwitch, tonesSwitch, updateButton, updateStatus, versionText, then
    // windSwitch. The first absent one is the one reported, even if later ones are also absent.
    missingId: {
      id = R.id.announceSwitch;
      SwitchMaterial announceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (announceSwitch == null) {
        break missingId;
      }

      id = R.id.tonesSwitch;
      SwitchMaterial tonesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tonesSwitch == null) {
        break missingId;
      }

      id = R.id.updateButton;
      MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.windSwitch;
      SwitchMaterial windSwitch = ViewBindings.findChildViewById(rootView, id);
      if (windSwitch == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views. The cast fails with ClassCastException
      // unless the root is a LinearLayout.
      return new DialogSettingsBinding((LinearLayout) rootView, announceSwitch, tonesSwitch,
          updateButton, updateStatus, versionText, windSwitch);
    }
    // Example: if the first four ids are found but versionText is not, id is R.id.versionText here
    // and its resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
