// Stand-in for androidx.databinding:viewbinding (not served here): finds a view by id below a root.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.Nullable;

public final class ViewBindings {
  private ViewBindings() {}

  /** The first view with the id among the root's descendants, depth first, or null. */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}
