/*
 * Inflates the main screen layout and gathers its nineteen named child views, plus the root, into
 * one object, so callers reach them through typed fields instead of repeated lookups. inflate
 * builds the tree from R.layout.activity_main and attaches it to a parent only on request, then
 * hands the root to bind. bind resolves every id in a fixed order and either returns a fully
 * populated binding or throws naming the first id it could not find. All fields are final and are
 * set once in the private constructor, so a binding never holds a partly resolved set of views.
 */
package uk.co.lannevia.riderintercom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import uk.co.lannevia.riderintercom.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind obtains it by casting the view it is
   * given, so the layout's top element must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton editNameButton;

  @NonNull
  public final ScrollView homePanel;

  @NonNull
  public final ImageButton homeSettingsButton;

  @NonNull
  public final MaterialButton joinRideButton;

  @NonNull
  public final MaterialButton leaveButton;

  @NonNull
  public final MaterialButton muteButton;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final MaterialButton newRideButton;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialCardView recentCard;

  @NonNull
  public final TextView recentCount;

  @NonNull
  public final TextView recentName;

  @NonNull
  public final MaterialButton rejoinButton;

  @NonNull
  public final LinearLayout riderList;

  @NonNull
  public final LinearLayout roomPanel;

  @NonNull
  public final TextView roomTitle;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so instances come only from inflate or bind, which pass views already proven
   * non-null. The constructor itself does no checking.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton editNameButton,
      @NonNull ScrollView homePanel, @NonNull ImageButton homeSettingsButton,
      @NonNull MaterialButton joinRideButton, @NonNull MaterialButton leaveButton,
      @NonNull MaterialButton muteButton, @NonNull TextView nameLabel,
      @NonNull MaterialButton newRideButton, @NonNull ProgressBar progress,
      @NonNull MaterialCardView recentCard, @NonNull TextView recentCount,
      @NonNull TextView recentName, @NonNull MaterialButton rejoinButton,
      @NonNull LinearLayout riderList, @NonNull LinearLayout roomPanel,
      @NonNull TextView roomTitle, @NonNull ImageButton settingsButton,
      @NonNull ImageButton shareButton, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.editNameButton = editNameButton;
    this.homePanel = homePanel;
    this.homeSettingsButton = homeSettingsButton;
    this.joinRideButton = joinRideButton;
    this.leaveButton = leaveButton;
    this.muteButton = muteButton;
    this.nameLabel = nameLabel;
    this.newRideButton = newRideButton;
    this.progress = progress;
    this.recentCard = recentCard;
    this.recentCount = recentCount;
    this.recentName = recentName;
    this.rejoinButton = rejoinButton;
    this.riderList = riderList;
    this.roomPanel = roomPanel;
    this.roomTitle = roomTitle;
    this.settingsButton = settingsButton;
    this.shareButton = shareButton;
    this.statusText = statusText;
  }

  /**
   * Returns the same view that was passed to bind, typed as FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the view is inflated detached, gets no parent layout parameters, and
   * is never attached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching, so parent only supplies layout parameters
    // here. Attachment, when asked for, happens through the explicit addView below, which needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a failed lookup throws with the view already added to
    // parent.
    return bind(root);
  }

  /**
   * Resolves each child id in turn under rootView. The labelled block lets any failed lookup break
   * out with id still holding the id that failed, so the code after the block reports exactly that
   * one.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the block so that its last value survives a break and can be named in the
    // error.
    int id;
    missingId: {
      id = R.id.editNameButton;
      // findChildViewById returns null rather than throwing when no view under rootView has this
      // id. The assignment to id must come before each lookup so that a break reports the right
      // name.
      MaterialButton editNameButton = ViewBindings.findChildViewById(rootView, id);
      if (editNameButton == null) {
        break missingId;
      }

      id = R.id.homePanel;
      ScrollView homePanel = ViewBindings.findChildViewById(rootView, id);
      if (homePanel == null) {
        break missingId;
      }

      id = R.id.homeSettingsButton;
      ImageButton homeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (homeSettingsButton == null) {
        break missingId;
      }

      id = R.id.joinRideButton;
      MaterialButton joinRideButton = ViewBindings.findChildViewById(rootView, id);
      if (joinRideButton == null) {
        break missingId;
      }

      id = R.id.leaveButton;
      MaterialButton leaveButton = ViewBindings.findChildViewById(rootView, id);
      if (leaveButton == null) {
        break missingId;
      }

      id = R.id.muteButton;
      MaterialButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.nameLabel;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.newRideButton;
      MaterialButton newRideButton = ViewBindings.findChildViewById(rootView, id);
      if (newRideButton == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recentCard;
      MaterialCardView recentCard = ViewBindings.findChildViewById(rootView, id);
      if (recentCard == null) {
        break missingId;
      }

      id = R.id.recentCount;
      TextView recentCount = ViewBindings.findChildViewById(rootView, id);
      if (recentCount == null) {
        break missingId;
      }

      id = R.id.recentName;
      TextView recentName = ViewBindings.findChildViewById(rootView, id);
      if (recentName == null) {
        break missingId;
      }

      id = R.id.rejoinButton;
      MaterialButton rejoinButton = ViewBindings.findChildViewById(rootView, id);
      if (rejoinButton == null) {
        break missingId;
      }

      id = R.id.riderList;
      LinearLayout riderList = ViewBindings.findChildViewById(rootView, id);
      if (riderList == null) {
        break missingId;
      }

      id = R.id.roomPanel;
      LinearLayout roomPanel = ViewBindings.findChildViewById(rootView, id);
      if (roomPanel == null) {
        break missingId;
      }

      id = R.id.roomTitle;
      TextView roomTitle = ViewBindings.findChildViewById(rootView, id);
      if (roomTitle == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded. The cast throws ClassCastException if
      // rootView is not a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, editNameButton, homePanel,
          homeSettingsButton, joinRideButton, leaveButton, muteButton, nameLabel, newRideButton,
          progress, recentCard, recentCount, recentName, rejoinButton, riderList, roomPanel,
          roomTitle, settingsButton, shareButton, statusText);
    }
    // Example: if editNameButton and homePanel are found but homeSettingsButton is not, id is
    // R.id.homeSettingsButton here, and getResourceName turns it into its package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a layout lacking any expected id is caught at bind time, before any field
    // could be null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
