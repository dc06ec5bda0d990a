/*
 * Maps data-binding layout ids and view tags to binding classes for the fragment_gdpr_consent
 * layout. getDataBinder looks the layout id up in INTERNAL_LAYOUT_ID_LOOKUP, checks the root
 * view's tag and builds FragmentGdprConsentBindingImpl. getLayoutId turns a tag back into the
 * layout resource id, and convertBrIdToString names binding variable ids through InnerBrLookup.
 */
package dae.gdprconsent;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import dae.gdprconsent.databinding.FragmentGdprConsentBindingImpl;

import j.Strings;

public class DataBinderMapperImpl extends DataBinderMapper {
  public static final int LAYOUT_FRAGMENTGDPRCONSENT = 1;

  /**
   * Filled once in the static block, and any layout id missing from it reads as 0.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(dae.gdprconsent.R.layout.fragment_gdpr_consent, LAYOUT_FRAGMENTGDPRCONSENT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A result of 0 means this mapper does not know the layout, so the method falls through and
    // returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case LAYOUT_FRAGMENTGDPRCONSENT: {
          if ("layout/fragment_gdpr_consent_0".equals(tag)) {
            return new FragmentGdprConsentBindingImpl(component, view);
          }
          throw new IllegalArgumentException(Strings.format("The tag for fragment_gdpr_consent is invalid. Received: ", tag));
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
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
    // The switch narrows the tag by hash, and equals then confirms the exact tag because different
    // strings can share a hash; any unmatched tag returns 0.
    final int code = tag.hashCode();
    switch(code) {
      case -1445904747: {
        if(tag.equals("layout/fragment_gdpr_consent_0")) {
          return dae.gdprconsent.R.layout.fragment_gdpr_consent;
        }
        break;
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id with no entry, for example 2.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  private static class InnerBrLookup {
    public static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "request");
    }
  }
}
