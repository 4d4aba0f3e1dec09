/*
 * Maps a layout resource id to the binding class that wraps a view inflated from it. Only the
 * single-view lookup knows layouts: each of five activity layouts gets its own binding built on
 * the given view, and any other id gives null. The other overrides answer with null or 0 whatever
 * they are given.
 */
package androidx.databinding;

import android.view.View;
import app.client.core.databinding.ActivityCountrySelectorBinding;
import base.app.core.databinding.ActivityEditKidAccountBinding;
import base.app.core.databinding.ActivityLinkKidBinding;
import com.app.core.databinding.ActivityLoginBinding;
import com.app.core.databinding.ActivityQrScanBinding;
import com.seldeza.seldeza.R;

/** DataBindingUtil instantiates this class by name; the data binding compiler would generate it. */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The component argument is not used; each binding is built from the view alone.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // account
    if (layoutId == R.layout.activity_link_kid) return new ActivityLinkKidBinding(view);
    if (layoutId == R.layout.activity_edit_kid_account) return new ActivityEditKidAccountBinding(view);
    if (layoutId == R.layout.activity_qr_scan) return new ActivityQrScanBinding(view);
    // sign-in
    if (layoutId == R.layout.activity_login) return new ActivityLoginBinding(view);
    if (layoutId == R.layout.activity_country_selector) return new ActivityCountrySelectorBinding(view);
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
