// Stand-in for android.arch.lifecycle's ViewModel (not on Maven Central; support Fragments and Ion load it).
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
