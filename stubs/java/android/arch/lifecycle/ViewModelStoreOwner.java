// Stand-in for android.arch.lifecycle's ViewModelStoreOwner (not on Maven Central).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
