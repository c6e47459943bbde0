/*
 * Binds the share dialog layout, whose FrameLayout root contains a close button, copy and
 * share-link buttons, a link text and an image, and exposes each as a final field. inflate builds
 * from R.layout.dialog_share and attaches only on request. bind then looks up the five ids in
 * order, returning a complete binding or throwing with the first id it cannot find.
 */
package uk.co.lannevia.riderintercom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import uk.co.lannevia.riderintercom.R;

public final class DialogShareBinding implements ViewBinding {
  /**
   * Typed FrameLayout because bind casts the root to that type. A different top element fails with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final TextView linkText;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final MaterialButton shareLinkButton;

  private DialogShareBinding(@NonNull FrameLayout rootView, @NonNull ImageButton closeButton,
      @NonNull MaterialButton copyButton, @NonNull TextView linkText, @NonNull ImageView qrImage,
      @NonNull MaterialButton shareLinkButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.copyButton = copyButton;
    this.linkText = linkText;
    this.qrImage = qrImage;
    this.shareLinkButton = shareLinkButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only contributes layout parameters. Attaching needs a non-null parent and is done by
    // addView below.
    View root = inflater.inflate(R.layout.dialog_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from closeButton first to shareLinkButton last, so when several ids are absent
    // the error names the earliest in that order.
    missingId: {
      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.linkText;
      TextView linkText = ViewBindings.findChildViewById(rootView, id);
      if (linkText == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.shareLinkButton;
      MaterialButton shareLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (shareLinkButton == null) {
        break missingId;
      }

      // Reached only after all five lookups returned non-null views.
      return new DialogShareBinding((FrameLayout) rootView, closeButton, copyButton, linkText,
          qrImage, shareLinkButton);
    }
    // Example: if closeButton and copyButton resolve but linkText does not, id equals
    // R.id.linkText when execution arrives here, and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
