/*
 * Implements the download screen binding. A static table maps each view id to a slot in the array
 * that mapBindings fills from the inflated hierarchy, and the constructor passes those slots to
 * the base fields. Slot 0 is the root ConstraintLayout, which needs no id entry. The binding
 * stores the DownloadViewModel it receives but registers no observed fields, and executeBindings
 * only clears the dirty flags without writing to any view.
 */
package com.mireren.onplay.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.mireren.onplay.BR;
import com.mireren.onplay.R;

@SuppressWarnings("unchecked")
public class ActivityDownloadDatabindingBindingImpl extends ActivityDownloadDatabindingBinding {

    /**
     * The layout has no included layouts, so null is passed to mapBindings.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.back_btn, 1);
        sViewsWithIds.put(R.id.edit_btn, 2);
        sViewsWithIds.put(R.id.edit_btn_text, 3);
        sViewsWithIds.put(R.id.download_path, 4);
        sViewsWithIds.put(R.id.download_space, 5);
        sViewsWithIds.put(R.id.list_edit_view, 6);
        sViewsWithIds.put(R.id.all_select_btn, 7);
        sViewsWithIds.put(R.id.delete_btn, 8);
        sViewsWithIds.put(R.id.download_listview, 9);
        sViewsWithIds.put(R.id.download_loading, 10);
    }
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ActivityDownloadDatabindingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 11 is the array size: the root at index 0 plus the ten id-mapped views at indexes 1 to
        // 10.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityDownloadDatabindingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount is 0 because nothing is observed; each index must match the id table,
        // e.g. all_select_btn maps to 7, so bindings[7] becomes allSelectBtn.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[7]
            , (LinearLayout) bindings[1]
            , (LinearLayout) bindings[8]
            , (RecyclerView) bindings[9]
            , (ProgressBar) bindings[10]
            , (TextView) bindings[4]
            , (TextView) bindings[5]
            , (LinearLayout) bindings[2]
            , (TextView) bindings[3]
            , (LinearLayout) bindings[6]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Tags the root with this binding so later lookups on the root view return it;
        // invalidateAll then schedules the first binding pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, marking a full refresh that keeps hasPendingBindings
                // true until executeBindings zeroes the flags.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The flags start with every bit set, so this reports true from construction until the
            // first executeBindings pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Returns false for any id other than the view model's, which tells the caller this layout
        // has no such variable.
        boolean variableSet = true;
        // 1 is the generated id of vmDownloadData
        if (BR.vm_download_data == variableId) {
            setVmDownloadData((com.mireren.onplay.mvvm.down.DownloadViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVmDownloadData(com.mireren.onplay.mvvm.down.DownloadViewModel VmDownloadData) {
        // Only stores the reference: no dirty flag is set and no rebind is requested.
        this.mVmDownloadData = VmDownloadData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields were registered for observation, so this reports no change for any slot.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
