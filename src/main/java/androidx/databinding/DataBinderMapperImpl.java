/*
 * Puts the app's generated mapper into the merged mapper, so binding lookups for the app's layouts
 * go through it.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name: the one the data-binding compiler generates for
 * the app, joining the app's own com.mireren.onplay.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.mireren.onplay.DataBinderMapperImpl());
  }
}
