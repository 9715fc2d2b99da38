// Stand-in for androidx.databinding:databinding-runtime (served by no registry here): the
// component interface the binding generator would fill with the app's binding adapters. The app
// declares no adapters, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
