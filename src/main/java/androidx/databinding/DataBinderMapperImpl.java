package androidx.databinding;

import android.view.View;
import app.client.core.databinding.ActivityCountrySelectorBinding;
import com.app.core.databinding.ActivityLoginBinding;
import com.seldeza.seldeza.R;

/** DataBindingUtil instantiates this class by name; the data binding compiler would generate it. */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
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
