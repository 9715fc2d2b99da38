package com.ixtavik.bjcast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ixtavik.bjcast.R;

/**
 * Binding for the activity_main layout; each field is a view in it that has an id, and the
 * subclass chosen for the current orientation fills them in.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout bigImage;

  @NonNull
  public final ImageView castQrcode;

  @NonNull
  public final LinearLayout castQrcodeLayout;

  @NonNull
  public final TextView deviceIp;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final LinearLayout deviceNameLayout;

  @NonNull
  public final ImageView settingImageView;

  @NonNull
  public final Button subscriptionButton;

  @NonNull
  public final TextView wifiName;

  /**
   * The view arguments arrive in a fixed order that the Land and Port subclasses must match slot
   * for slot; swapping two arguments of the same type would bind the wrong view without any error.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout bigImage, ImageView castQrcode, LinearLayout castQrcodeLayout,
      TextView deviceIp, TextView deviceName, LinearLayout deviceNameLayout,
      ImageView settingImageView, Button subscriptionButton, TextView wifiName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bigImage = bigImage;
    this.castQrcode = castQrcode;
    this.castQrcodeLayout = castQrcodeLayout;
    this.deviceIp = deviceIp;
    this.deviceName = deviceName;
    this.deviceNameLayout = deviceNameLayout;
    this.settingImageView = settingImageView;
    this.subscriptionButton = subscriptionButton;
    this.wifiName = wifiName;
  }

  /**
   * Inflates activity_main with the default binding component; with attachToRoot true the new
   * views are also added to root.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent to avoid causing too many compilation errors in case
   * DataBinding annotation processing is missed.
   * Internal use ONLY, do not use it when invoking from the app code.
   * Such behavior of this method is not guaranteed and can be changed with no warning.
   *
   * @deprecated
   */
  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The concrete subclass returned depends on which layout variant the resources resolve for the
    // current configuration.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent to avoid causing too many compilation errors in case
   * DataBinding annotation processing is missed.
   * Internal use ONLY, do not use it when invoking from the app code.
   * Such behavior of this method is not guaranteed and can be changed with no warning.
   *
   * @deprecated
   */
  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attaching, so the caller must add the root view to a
    // hierarchy itself.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  /**
   * Binds a view that has already been inflated from activity_main, using the default component.
   */
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent to avoid causing too many compilation errors in case
   * DataBinding annotation processing is missed.
   * Internal use ONLY, do not use it when invoking from the app code.
   * Such behavior of this method is not guaranteed and can be changed with no warning.
   *
   * @deprecated
   */
  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast only succeeds when the view was inflated from activity_main; the layout id chooses
    // which subclass is built.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
