/*
 * Declares the view fields and factory methods of the binding for one row of the download list,
 * laid out by fragment_download_item_databinding. The inflate and bind overloads without a
 * component argument fall through to DataBindingUtil.getDefaultComponent(). The library returns
 * the concrete subclass, which finds the views and fills the final fields. A DownloadItemViewModel
 * is attached through the abstract setVmDownloadList, whose implementation drives the filename,
 * progress and status views; getVmDownloadList returns the value last stored.
 */
package com.mireren.onplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.mireren.onplay.R;
import com.mireren.onplay.mvvm.down.DownloadItemViewModel;

public abstract class FragmentDownloadItemDatabindingBinding extends ViewDataBinding {
  public final LinearLayout downloadBtn;

  public final TextView downloadFilename;

  public final TextView downloadItemBtnText;

  public final LinearLayout downloadItemView;

  public final ProgressBar downloadProgressbar;

  public final TextView downloadStatus;

  public final LinearLayout editBtn;

  /**
   * Observable property: the subclass setter announces changes through notifyPropertyChanged under
   * the BR id for vm_download_list.
   */
  @Bindable
  protected DownloadItemViewModel mVmDownloadList;

  /**
   * Views arrive already found in the inflated row; _localFieldCount tells the base class how many
   * observed fields it must track.
   */
  protected FragmentDownloadItemDatabindingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout downloadBtn, TextView downloadFilename,
      TextView downloadItemBtnText, LinearLayout downloadItemView, ProgressBar downloadProgressbar,
      TextView downloadStatus, LinearLayout editBtn) {
    super(_bindingComponent, _root, _localFieldCount);
    this.downloadBtn = downloadBtn;
    this.downloadFilename = downloadFilename;
    this.downloadItemBtnText = downloadItemBtnText;
    this.downloadItemView = downloadItemView;
    this.downloadProgressbar = downloadProgressbar;
    this.downloadStatus = downloadStatus;
    this.editBtn = editBtn;
  }

  public abstract void setVmDownloadList(DownloadItemViewModel vmDownloadList);

  public DownloadItemViewModel getVmDownloadList() {
    return mVmDownloadList;
  }

  /**
   * For a list row, passing the parent as root with attachToRoot false gives the row the parent's
   * layout parameters and leaves adding it to the caller.
   */
  public static FragmentDownloadItemDatabindingBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_download_item_databinding, root,
   * attachToRoot, component)
   */
  @Deprecated
  public static FragmentDownloadItemDatabindingBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<FragmentDownloadItemDatabindingBinding>inflateInternal(inflater, R.layout.fragment_download_item_databinding, root, attachToRoot, component);
  }

  /**
   * With no parent, the row's root view gets no parent-derived layout parameters.
   */
  public static FragmentDownloadItemDatabindingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_download_item_databinding, null, false,
   * component)
   */
  @Deprecated
  public static FragmentDownloadItemDatabindingBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<FragmentDownloadItemDatabindingBinding>inflateInternal(inflater, R.layout.fragment_download_item_databinding, null, false, component);
  }

  /**
   * Wraps an already inflated row view; the layout id selects the binding class for it.
   */
  public static FragmentDownloadItemDatabindingBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static FragmentDownloadItemDatabindingBinding bind(View view,
      Object component) {
    return (FragmentDownloadItemDatabindingBinding)bind(component, view, R.layout.fragment_download_item_databinding);
  }
}
