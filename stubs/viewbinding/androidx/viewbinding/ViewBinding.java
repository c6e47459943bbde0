// Stand-in for androidx.databinding:viewbinding, which no registry here serves: the two types the
// generated bindings use.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
