/*
 * Maps the app's two data-binding layouts to their binding classes. A layout resource id is first
 * turned into a local constant through INTERNAL_LAYOUT_ID_LOOKUP; an unknown id gives 0 and the
 * method returns null. For a known layout, the root view's tag must equal the expected
 * "layout/..._0" string, or an exception is thrown. getLayoutId does the reverse lookup from tag
 * to resource id, and convertBrIdToString names the BR ids.
 */
package com.mireren.onplay;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.mireren.onplay.databinding.ActivityDownloadDatabindingBindingImpl;
import com.mireren.onplay.databinding.FragmentDownloadItemDatabindingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYDOWNLOADDATABINDING = 1;

  private static final int LAYOUT_FRAGMENTDOWNLOADITEMDATABINDING = 2;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mireren.onplay.R.layout.activity_download_databinding, LAYOUT_ACTIVITYDOWNLOADDATABINDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.mireren.onplay.R.layout.fragment_download_item_databinding, LAYOUT_FRAGMENTDOWNLOADITEMDATABINDING);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key; both local constants are positive, so 0
    // means the layout is not one of these two.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose view has no tag is rejected before the tag is compared.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYDOWNLOADDATABINDING: {
          if ("layout/activity_download_databinding_0".equals(tag)) {
            return new ActivityDownloadDatabindingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_download_databinding is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDOWNLOADITEMDATABINDING: {
          if ("layout/fragment_download_item_databinding_0".equals(tag)) {
            return new FragmentDownloadItemDatabindingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_download_item_databinding is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so a known layout with a tagged first view still ends in null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag maps to 0, the same value used for not found above.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base adapters mapper is listed so that its bindings are consulted too.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Keys 0 to 2 match the constants in BR.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "vm_download_data");
      sKeys.put(2, "vm_download_list");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/activity_download_databinding_0", com.mireren.onplay.R.layout.activity_download_databinding);
      sKeys.put("layout/fragment_download_item_databinding_0", com.mireren.onplay.R.layout.fragment_download_item_databinding);
    }
  }
}
