package androidx.databinding;

import android.view.View;

/** DataBindingUtil instantiates this class by name; the data binding compiler would generate it. */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == com.seldeza.seldeza.R.layout.activity_qr_scan) return new com.app.core.databinding.ActivityQrScanBinding(view);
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
