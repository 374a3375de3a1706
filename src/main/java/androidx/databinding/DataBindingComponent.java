package androidx.databinding;

/**
 * The component interface the data-binding compiler generates for the app. The app's layouts use
 * only static binding adapters, so it has no getters.
 */
public interface DataBindingComponent {
}
