/*
 * Declares the view fields and factory methods of the download screen's binding for the
 * activity_download_databinding layout. The data binding library creates the concrete subclass,
 * which finds the views and fills the final fields. Callers use the public fields to reach views
 * and pass a DownloadViewModel through setVmDownloadData, reading it back with getVmDownloadData.
 * Each inflate or bind overload without a component argument passes
 * DataBindingUtil.getDefaultComponent() to the overload that takes one.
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
import androidx.recyclerview.widget.RecyclerView;

import com.mireren.onplay.R;
import com.mireren.onplay.mvvm.down.DownloadViewModel;

public abstract class ActivityDownloadDatabindingBinding extends ViewDataBinding {
  public final LinearLayout allSelectBtn;

  public final LinearLayout backBtn;

  public final LinearLayout deleteBtn;

  public final RecyclerView downloadListview;

  public final ProgressBar downloadLoading;

  public final TextView downloadPath;

  public final TextView downloadSpace;

  public final LinearLayout editBtn;

  public final TextView editBtnText;

  public final LinearLayout listEditView;

  /**
   * Bindable makes this an observable property, so a notifyPropertyChanged call with its BR id
   * reaches registered listeners; the subclass setter is what writes it.
   */
  @Bindable
  protected DownloadViewModel mVmDownloadData;

  /**
   * Receives views the subclass has already found in the inflated hierarchy; the fields are final,
   * so each view reference is fixed for the life of the binding, while _localFieldCount sizes the
   * base class's slots for observed fields.
   */
  protected ActivityDownloadDatabindingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout allSelectBtn, LinearLayout backBtn,
      LinearLayout deleteBtn, RecyclerView downloadListview, ProgressBar downloadLoading,
      TextView downloadPath, TextView downloadSpace, LinearLayout editBtn, TextView editBtnText,
      LinearLayout listEditView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.allSelectBtn = allSelectBtn;
    this.backBtn = backBtn;
    this.deleteBtn = deleteBtn;
    this.downloadListview = downloadListview;
    this.downloadLoading = downloadLoading;
    this.downloadPath = downloadPath;
    this.downloadSpace = downloadSpace;
    this.editBtn = editBtn;
    this.editBtnText = editBtnText;
    this.listEditView = listEditView;
  }

  public abstract void setVmDownloadData(DownloadViewModel vmDownloadData);

  public DownloadViewModel getVmDownloadData() {
    return mVmDownloadData;
  }

  /**
   * With attachToRoot true the inflated layout is added to root; with false, root only supplies
   * layout parameters for the layout's root view.
   */
  public static ActivityDownloadDatabindingBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_download_databinding, root,
   * attachToRoot, component)
   */
  @Deprecated
  public static ActivityDownloadDatabindingBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<ActivityDownloadDatabindingBinding>inflateInternal(inflater, R.layout.activity_download_databinding, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the layout's root view is not attached and gets no layout
   * parameters from a parent.
   */
  public static ActivityDownloadDatabindingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_download_databinding, null, false,
   * component)
   */
  @Deprecated
  public static ActivityDownloadDatabindingBinding inflate(LayoutInflater inflater,
      Object component) {
    return ViewDataBinding.<ActivityDownloadDatabindingBinding>inflateInternal(inflater, R.layout.activity_download_databinding, null, false, component);
  }

  /**
   * Wraps a view already inflated from activity_download_databinding; the layout id passed down
   * lets the library choose the binding class for that view.
   */
  public static ActivityDownloadDatabindingBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityDownloadDatabindingBinding bind(View view,
      Object component) {
    return (ActivityDownloadDatabindingBinding)bind(component, view, R.layout.activity_download_databinding);
  }
}
