/*
 * Integer ids of data-binding properties, named in DataBinderMapperImpl's BR lookup.
 */
package com.mireren.onplay;

public class BR {
  public static final int _all = 0;

  public static final int vm_download_data = 1;

  public static final int vm_download_list = 2;
}
