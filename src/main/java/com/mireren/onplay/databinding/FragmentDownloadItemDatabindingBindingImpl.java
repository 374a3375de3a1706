/*
 * Implements the download row binding: it observes two LiveData values of the
 * DownloadItemViewModel, percent and status text, and copies them, along with the filename, into
 * the row's views. Changes arrive by three paths, each setting a bit in mDirtyFlags:
 * setVmDownloadList sets the view-model bit, LiveData callbacks go through onFieldChange and set
 * the percent or status bit, and invalidateAll sets the full-refresh bit. executeBindings then
 * takes and clears the flags under the lock and updates only the views whose masks match. It also
 * renews the LiveData registrations, so the observers follow a newly set view model.
 */
package com.mireren.onplay.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;

import com.mireren.onplay.BR;
import com.mireren.onplay.R;

@SuppressWarnings("unchecked")
public class FragmentDownloadItemDatabindingBindingImpl extends FragmentDownloadItemDatabindingBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the three views without bound values are listed by id; the four bound views
        // (indexes 0 to 3) are placed in the array by mapBindings without an id entry.
        sViewsWithIds.put(R.id.download_btn, 4);
        sViewsWithIds.put(R.id.download_item_btn_text, 5);
        sViewsWithIds.put(R.id.edit_btn, 6);
    }

    public FragmentDownloadItemDatabindingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentDownloadItemDatabindingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount 2 reserves observer slot 0 for percent and slot 1 for status text,
        // matching the cases in onFieldChange.
        super(bindingComponent, root, 2
            , (LinearLayout) bindings[4]
            , (TextView) bindings[1]
            , (TextView) bindings[5]
            , (LinearLayout) bindings[0]
            , (ProgressBar) bindings[3]
            , (TextView) bindings[2]
            , (LinearLayout) bindings[6]
            );
        // Clears the tags that mapBindings used to find the bound views, leaving those views' tags
        // empty.
        this.downloadFilename.setTag(null);
        this.downloadItemView.setTag(null);
        this.downloadProgressbar.setTag(null);
        this.downloadStatus.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is flag 3, which every view mask in executeBindings includes (0xd, 0xe,
                // 0xc), so the next pass rewrites all three views.
                mDirtyFlags = 0x8L;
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // 2 is the generated id of vmDownloadList
        if (BR.vm_download_list == variableId) {
            setVmDownloadList((com.mireren.onplay.mvvm.down.DownloadItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVmDownloadList(com.mireren.onplay.mvvm.down.DownloadItemViewModel VmDownloadList) {
        this.mVmDownloadList = VmDownloadList;
        // Sets flag 2 (0x4), which every view mask includes, so a new view model causes filename,
        // percent and status to be read again and both LiveData observers to be re-registered; the
        // notify and requestRebind calls then schedule that pass.
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.vm_download_list);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers come from the updateLiveDataRegistration calls: 0 is percent and 1 is
        // status text; any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeVmDownloadListPercent((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeVmDownloadListStatusText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmDownloadListPercent(androidx.lifecycle.MutableLiveData<java.lang.Integer> VmDownloadListPercent, int fieldId) {
        // 0 is the "all properties" id
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmDownloadListStatusText(androidx.lifecycle.MutableLiveData<java.lang.String> VmDownloadListStatusText, int fieldId) {
        // Works like the percent handler but sets 0x2, which mask 0xe picks up for the status
        // text.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // mDirtyFlags starts with every bit set, so the first pass treats every value as changed.
        long dirtyFlags = 0;
        // Copying and zeroing under the lock means a flag set by another thread during this pass
        // stays set for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int vmDownloadListGetPercentGetValueInt = 0;
        java.lang.String vmDownloadListGetFilename = null;
        // Read once into a local, so the whole pass uses one view model even if the setter runs
        // meanwhile.
        com.mireren.onplay.mvvm.down.DownloadItemViewModel vmDownloadList = mVmDownloadList;
        java.lang.String vmDownloadListStatusTextGetValue = null;
        MutableLiveData<Integer> vmDownloadListPercent = null;
        MutableLiveData<String> vmDownloadListStatusText = null;

        // 0xf covers all four flags, and each inner mask gates one value: a percent-only change
        // leaves 0x1, which matches 0xd but neither 0xe nor 0xc, so only the progress bar is
        // updated.
        if ((dirtyFlags & 0xfL) != 0) {

                if ((dirtyFlags & 0xdL) != 0) {

                        if (vmDownloadList != null) {
                            // read vmDownloadList.percent
                            vmDownloadListPercent = vmDownloadList.getPercent();
                        }
                        // Called even with a null LiveData so that any earlier observer in slot 0
                        // is dropped; safeUnbox then turns a missing view model, LiveData or value
                        // into 0 for the progress bar.
                        updateLiveDataRegistration(0, vmDownloadListPercent);

                        // read vmDownloadList.percent.getValue()
                        vmDownloadListGetPercentGetValueInt = androidx.databinding.ViewDataBinding.safeUnbox(vmDownloadListPercent != null ? vmDownloadListPercent.getValue() : null);
                }
                if ((dirtyFlags & 0xeL) != 0) {

                        if (vmDownloadList != null) {
                            // read vmDownloadList.statusText
                            vmDownloadListStatusText = vmDownloadList.getStatus_text();
                        }
                        // With no view model or no value, the status text stays null and is set as
                        // null text.
                        updateLiveDataRegistration(1, vmDownloadListStatusText);

                        // read vmDownloadList.statusText.getValue()
                        vmDownloadListStatusTextGetValue = vmDownloadListStatusText != null ? vmDownloadListStatusText.getValue() : null;
                }
                // The filename is a plain value with no observer, so it is read again only when
                // the view model is replaced (0x4) or everything is invalidated (0x8).
                if ((dirtyFlags & 0xcL) != 0) {

                        if (vmDownloadList != null) {
                            // read vmDownloadList.filename
                            vmDownloadListGetFilename = vmDownloadList.getFilename();
                        }
                }
        }
        // Views are written after all reads, each under the same mask as its read, so a view is
        // never set from a default left by a skipped read.
        if ((dirtyFlags & 0xcL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.downloadFilename, vmDownloadListGetFilename);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.downloadProgressbar.setProgress(vmDownloadListGetPercentGetValueInt);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.downloadStatus, vmDownloadListStatusTextGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vmDownloadList.percent
        flag 1 (0x2L): vmDownloadList.statusText
        flag 2 (0x4L): vmDownloadList
        flag 3 (0x8L): null
    flag mapping end*/
}
