/*
 * Concrete binding for the GDPR consent layout: it maps the inflated view tree into numbered
 * slots, keeps a dirty-flag word and copies the fields of the current ConsentRequest into the
 * views. setRequest and invalidateAll set flags under the instance lock and request a rebind;
 * executeBindings then takes and clears those flags, reads the request once, derives texts,
 * visibilities, a drawable and a content description, and applies them all. Every write to a view
 * is gated by the mask 0x3, so any request change rewrites every bound view. A null request makes
 * the views show defaults: null texts, switch off, required caption hidden.
 */
package dae.gdprconsent.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import dae.gdprconsent.R;

public class FragmentGdprConsentBindingImpl extends FragmentGdprConsentBinding {

    /**
     * No included layouts, so mapBindings has no include slots to fill.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array; the views listed here take slots 10 to 17,
     * while slots 0 to 9 hold the views whose tags the constructor clears.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Example: contentScroll lands in slot 10, which the constructor casts to ScrollView for
        // the contentScroll field.
        sViewsWithIds.put(R.id.contentScroll, 10);
        sViewsWithIds.put(R.id.consentCard, 11);
        sViewsWithIds.put(R.id.consentLabel, 12);
        sViewsWithIds.put(R.id.whyNeededCard, 13);
        sViewsWithIds.put(R.id.whatCard, 14);
        sViewsWithIds.put(R.id.moreInformationCard, 15);
        sViewsWithIds.put(R.id.moreInformationButton, 16);
        sViewsWithIds.put(R.id.toTop, 17);
    }
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Text view in slot 6, shown only when the request is neither consented nor required.
     */
    @NonNull
    public final android.widget.TextView mboundView6;
    /**
     * Text view in slot 7; it shows the request's whyNeeded text.
     */
    @NonNull
    public final android.widget.TextView mboundView7;

    public FragmentGdprConsentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 slots cover indices 0 to 17, the largest index cast below; mapBindings fills the
        // array before the three-argument constructor runs.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    public FragmentGdprConsentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 local fields, so no observable fields are tracked; the slot order of the casts
        // must follow the parameter order of the base constructor.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (androidx.appcompat.widget.SwitchCompat) bindings[5]
            , (androidx.cardview.widget.CardView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.ScrollView) bindings[10]
            , (android.widget.TextView) bindings[9]
            , (android.widget.Button) bindings[16]
            , (androidx.cardview.widget.CardView) bindings[15]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[17]
            , (android.widget.TextView) bindings[8]
            , (androidx.cardview.widget.CardView) bindings[14]
            , (androidx.cardview.widget.CardView) bindings[13]
            );
        // Tags on the ten views in slots 0 to 9 are cleared once they are mapped.
        this.category.setTag(null);
        this.consent.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.moreInfo.setTag(null);
        this.required.setTag(null);
        this.status.setTag(null);
        this.title.setTag(null);
        this.what.setTag(null);
        setRootTag(root);
        // Schedules a first bind so the views are filled even if setRequest is never called; with
        // mRequest still null they get the defaults.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces all flags with 0x2, the full-rebind flag, which executeBindings handles
                // the same way as a request change.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True while any flag is set, that is, between a set or invalidate call and the next
     * executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 1 is recognised; it is the same id setRequest passes to notifyPropertyChanged.
        // Any other id leaves the binding unchanged and returns false.
        if (1 == variableId) {
            setRequest((dae.gdprconsent.ConsentRequest) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRequest(@Nullable dae.gdprconsent.ConsentRequest Request) {
        // The field is written before the lock is taken, and the flag is ORed in, so a pending
        // full rebind (0x2) is kept.
        this.mRequest = Request;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners registered on this binding that property 1 changed, before the rebind
        // is requested.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields there is nothing to react to, so no field change ever triggers a
        // rebind here.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock: flags set by another thread after this point stay
            // in mDirtyFlags for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String requestCategory = null;
        int viewConsentedMboundView6State = 0;
        boolean requestConsentedJavaLangObjectNull = false;
        java.lang.String viewMessageRequestMoreInformationRequestMoreInformationString = null;
        java.lang.String viewMessageRequestWhyNeededRequestWhyNeededString = null;
        java.lang.String viewRequired = null;
        boolean requestConsented = false;
        boolean requestRequired = false;
        java.lang.String requestTitle = null;
        java.lang.String viewMessageRequestWhatRequestWhatString = null;
        android.graphics.drawable.Drawable viewConsentedAndroidDrawableIcCheckCircleOutlineBlack36dpViewConsentedAndroidDrawableIcCheckboxBlankCircleOutlineBlack36dp = null;
        java.lang.String viewConsentedAndroidStringGdprImageAltIsConsentedViewConsentedAndroidStringGdprImageAltIsNotConsented = null;
        int viewRequiredVisibility = 0;
        // The request is read once, so every view in this pass is filled from the same object even
        // if setRequest runs meanwhile.
        dae.gdprconsent.ConsentRequest request = mRequest;
        boolean variableContentScrollVisibilityConstVISIBLESmallWidth = false;

        // Entered when the request changed or a full rebind is pending; if neither flag is set,
        // nothing below is computed or written.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null request every local keeps its initial value above: texts null,
                // consented and required false.
                if (request != null) {
                    // read request.category
                    requestCategory = request.getCategory();
                    // read request.title
                    requestTitle = request.getTitle();
                    // read request.required
                    requestRequired = request.isRequired();
                    // read request.consented
                    requestConsented = request.isConsented();
                    // read request.whyNeeded
                    viewMessageRequestWhyNeededRequestWhyNeededString = request.getWhyNeeded();
                    // read request.what
                    viewMessageRequestWhatRequestWhatString = request.getWhat();
                    // read request.moreInformation
                    viewMessageRequestMoreInformationRequestMoreInformationString = request.getMoreInformation();
                    // read request.consented
                    requestConsentedJavaLangObjectNull = request.isConsented();
                }
            // requestRequired selects both the required caption and its visibility below: true
            // gives gdpr_caption_required and VISIBLE, false gives gdpr_caption_not_required and
            // GONE.
            if ((dirtyFlags & 0x3L) != 0) {
                if(requestRequired) {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x400L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if(requestConsented) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            // requestConsentedJavaLangObjectNull holds the same isConsented value and selects the
            // status icon and its description: consented gives the check-circle drawable and the
            // is-consented text, otherwise the blank circle and the not-consented text.
            if ((dirtyFlags & 0x3L) != 0) {
                if(requestConsentedJavaLangObjectNull) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                }
            }


                // read request.required ? View.VISIBLE : View.GONE
                viewRequiredVisibility = ((requestRequired) ? (View.VISIBLE) : (View.GONE));
                // read request.required ? @string/gdpr_caption_required : @string/gdpr_caption_not_required
                viewRequired = ((requestRequired) ? (required.getResources().getString(R.string.gdpr_caption_required)) : (required.getResources().getString(R.string.gdpr_caption_not_required)));
                // read request.consented ? @drawable/ic_check_circle_outline_black_36dp : @drawable/ic_checkbox_blank_circle_outline_black_36dp
                viewConsentedAndroidDrawableIcCheckCircleOutlineBlack36dpViewConsentedAndroidDrawableIcCheckboxBlankCircleOutlineBlack36dp = ((requestConsentedJavaLangObjectNull) ? (getDrawableFromResource(status, R.drawable.ic_check_circle_outline_black_36dp)) : (getDrawableFromResource(status, R.drawable.ic_checkbox_blank_circle_outline_black_36dp)));
                // read request.consented ? @string/gdpr_image_alt_is_consented : @string/gdpr_image_alt_is_not_consented
                viewConsentedAndroidStringGdprImageAltIsConsentedViewConsentedAndroidStringGdprImageAltIsNotConsented = ((requestConsentedJavaLangObjectNull) ? (status.getResources().getString(R.string.gdpr_image_alt_is_consented)) : (status.getResources().getString(R.string.gdpr_image_alt_is_not_consented)));
        }
        // Example: consented false and required true gives true, so mboundView6 becomes GONE; only
        // when both are false, including the null-request case, does it stay VISIBLE.
        if ((dirtyFlags & 0x3L) != 0) {
                // read request.consented || request.required
                variableContentScrollVisibilityConstVISIBLESmallWidth = (requestConsented) ? (true) : (requestRequired);
            if ((dirtyFlags & 0x3L) != 0) {
                if(variableContentScrollVisibilityConstVISIBLESmallWidth) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }


                // read (request.consented || request.required) ? View.GONE : View.VISIBLE
                viewConsentedMboundView6State = ((variableContentScrollVisibilityConstVISIBLESmallWidth) ? (View.GONE) : (View.VISIBLE));
        }
        // All views are written together whenever 0x1 or 0x2 was set, even where a value is the
        // same as in the last pass.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.category, requestCategory);
            // The switch mirrors isConsented and is unchecked when the request is null.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.consent, requestConsented);
            this.mboundView6.setVisibility(viewConsentedMboundView6State);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, viewMessageRequestWhyNeededRequestWhyNeededString);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.moreInfo, viewMessageRequestMoreInformationRequestMoreInformationString);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.required, viewRequired);
            this.required.setVisibility(viewRequiredVisibility);
            // The drawable is looked up from the status view's resources on every pass, not cached
            // between passes.
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.status, viewConsentedAndroidDrawableIcCheckCircleOutlineBlack36dpViewConsentedAndroidDrawableIcCheckboxBlankCircleOutlineBlack36dp);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, requestTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.what, viewMessageRequestWhatRequestWhatString);
            // The content description is set only when getBuildSdkInt reports 4 or higher;
            // otherwise status keeps whatever description it already had.
            if (getBuildSdkInt() >= 4) {
                this.status.setContentDescription(viewConsentedAndroidStringGdprImageAltIsConsentedViewConsentedAndroidStringGdprImageAltIsNotConsented);
            }
        }
    }
    // dirty flag: 0x1L request changed, 0x2L full rebind
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
