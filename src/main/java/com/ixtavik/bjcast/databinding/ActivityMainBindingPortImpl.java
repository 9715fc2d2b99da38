/*
 * Binds the activity_main layout through a fixed table that puts nine view IDs in slots 1 to 9 of
 * a ten-element array, with the root ConstraintLayout in slot 0; the private constructor casts the
 * slots and passes them to ActivityMainBinding in its own argument order. No variables or observed
 * fields exist, so rebinding only sets and clears bit 0 of mDirtyFlags.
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

public class ActivityMainBindingPortImpl extends ActivityMainBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // These slot numbers drive the casts below: wifi_name lands in slot 2, and bindings[2] becomes
    // the last constructor argument, wifiName.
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

  public ActivityMainBindingPortImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Ten slots: the root at index 0 and the nine IDs listed above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }
  private ActivityMainBindingPortImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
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
    // Overrides the all-ones initial value of mDirtyFlags with just bit 0 and requests the first
    // binding pass.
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
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Always false: nothing is observed, so a field change never triggers a rebind.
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
