/*
 * Holds typed references to the views of the fragment_gdpr_consent layout and the ConsentRequest
 * shown in them, and offers static entry points that either inflate that layout or attach to a
 * view already inflated from it. Each inflate or bind overload without a component passes
 * DataBindingUtil's default component to the overload that takes one. The last step goes through
 * DataBindingUtil.inflate or ViewDataBinding.bind with the layout id, and the result is cast to
 * this type. Callers hand over the request with setRequest, and the subclass decides how the views
 * are refreshed from it.
 */
package dae.gdprconsent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dae.gdprconsent.ConsentRequest;
import dae.gdprconsent.R;

/**
 * Abstract so the concrete binding supplies setRequest and the binding logic; every view field is
 * final and is assigned once, in the constructor.
 */
public abstract class FragmentGdprConsentBinding extends ViewDataBinding {
    @NonNull
    public final TextView category;

    @NonNull
    public final SwitchCompat consent;

    @NonNull
    public final CardView consentCard;

    @NonNull
    public final TextView consentLabel;

    @NonNull
    public final ScrollView contentScroll;

    @NonNull
    public final TextView moreInfo;

    @NonNull
    public final Button moreInformationButton;

    @NonNull
    public final CardView moreInformationCard;

    @NonNull
    public final TextView required;

    @NonNull
    public final ImageView status;

    @NonNull
    public final TextView title;

    @NonNull
    public final FloatingActionButton toTop;

    @NonNull
    public final TextView what;

    @NonNull
    public final CardView whatCard;

    @NonNull
    public final CardView whyNeededCard;

    /**
     * Current request, possibly null; getRequest returns it as is, and the implementation's
     * setRequest writes it before scheduling a rebind.
     */
    @Bindable
    public ConsentRequest mRequest;

    /**
     * Stores each view handed in by the subclass; the parameter order must match the order in
     * which the subclass passes its cast views, or fields would point at the wrong widgets.
     */
    public FragmentGdprConsentBinding(DataBindingComponent _bindingComponent, View _root,
            int _localFieldCount, TextView category, SwitchCompat consent, CardView consentCard,
            TextView consentLabel, ScrollView contentScroll, TextView moreInfo,
            Button moreInformationButton, CardView moreInformationCard, TextView required,
            ImageView status, TextView title, FloatingActionButton toTop, TextView what,
            CardView whatCard, CardView whyNeededCard) {
        super(_bindingComponent, _root, _localFieldCount);
        this.category = category;
        this.consent = consent;
        this.consentCard = consentCard;
        this.consentLabel = consentLabel;
        this.contentScroll = contentScroll;
        this.moreInfo = moreInfo;
        this.moreInformationButton = moreInformationButton;
        this.moreInformationCard = moreInformationCard;
        this.required = required;
        this.status = status;
        this.title = title;
        this.toTop = toTop;
        this.what = what;
        this.whatCard = whatCard;
        this.whyNeededCard = whyNeededCard;
    }

    /**
     * The implementation stores the request, marks it dirty and requests a rebind rather than
     * updating views at once.
     */
    public abstract void setRequest(@Nullable ConsentRequest request);

    @Nullable
    public ConsentRequest getRequest() {
        return mRequest;
    }

    /**
     * attachToRoot has LayoutInflater's meaning: when true the inflated view is added to root.
     */
    @NonNull
    public static FragmentGdprConsentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentGdprConsentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentGdprConsentBinding>inflate(inflater, R.layout.fragment_gdpr_consent, root, attachToRoot, bindingComponent);
    }

    @Nullable
    public static FragmentGdprConsentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates with no parent and no attachment, then binds the resulting view with the given
     * component.
     */
    @NonNull
    public static FragmentGdprConsentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_gdpr_consent, null, false), bindingComponent);
    }

    @NonNull
    public static FragmentGdprConsentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast relies on bind producing a binding for fragment_gdpr_consent, which is the layout
     * id passed here.
     */
    @NonNull
    public static FragmentGdprConsentBinding bind(@NonNull View view,
            @Nullable DataBindingComponent bindingComponent) {
        return (FragmentGdprConsentBinding)bind(bindingComponent, view, R.layout.fragment_gdpr_consent);
    }
}
