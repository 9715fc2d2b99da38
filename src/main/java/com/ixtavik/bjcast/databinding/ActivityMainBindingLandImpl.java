/*
 * Binds the activity_main layout for this variant: a static table maps nine view IDs to slots 1 to
 * 9 of a ten-entry array, with the root ConstraintLayout in slot 0, and the private constructor
 * casts those slots into the fields of ActivityMainBinding. The binding has no variables or
 * observed fields, so its dirty-flag cycle only marks a pending rebind in invalidateAll and clears
 * it in executeBindings.
 */
package com.ixtavik.bjcast.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ixtavik.bjcast.R;

public class ActivityMainBindingLandImpl extends ActivityMainBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slot numbers must match the casts in the private constructor; for example device_ip goes to
    // slot 3, and bindings[3] is passed as the deviceIp argument.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.big_image, 1);
    sViewsWithIds.put(R.id.wifi_name, 2);
    sViewsWithIds.put(R.id.device_ip, 3);
    sViewsWithIds.put(R.id.subscription_button, 4);
    sViewsWithIds.put(R.id.setting_image_view, 5);
    sViewsWithIds.put(R.id.device_name_layout, 6);
    sViewsWithIds.put(R.id.device_name, 7);
    sViewsWithIds.put(R.id.cast_qrcode_layout, 8);
    sViewsWithIds.put(R.id.cast_qrcode, 9);
  }
  // views
  @NonNull
  private final ConstraintLayout mboundView0;

  public ActivityMainBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The count of 10 covers the root in slot 0 plus the nine mapped views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }
  private ActivityMainBindingLandImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (LinearLayout) bindings[1]
      , (ImageView) bindings[9]
      , (LinearLayout) bindings[8]
      , (TextView) bindings[3]
      , (TextView) bindings[7]
      , (LinearLayout) bindings[6]
      , (ImageView) bindings[5]
      , (Button) bindings[4]
      , (TextView) bindings[2]
      );
    this.mboundView0 = (ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Runs after the field initializer has filled mDirtyFlags with all ones, leaving only bit 0
    // set and scheduling a first binding pass.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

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
    // Reports every variable as set without storing anything; no variable feeds any view.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
