/*
 * Lacks the library's constructor that takes dependency observables.
 */
package android.databinding;

/**
 * Stand-in for the data-binding library's ObservableField: a value that notifies its observers
 * (field id 0) when it is set to a different value.
 */
public class ObservableField<T> extends BaseObservable {
    private T value;

    public ObservableField() {
    }

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
