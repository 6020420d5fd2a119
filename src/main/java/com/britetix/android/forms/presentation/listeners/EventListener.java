package com.britetix.android.forms.presentation.listeners;

/**
 * Implementors of this class get a "result" when the invoker of this class calls "onResult"
 */
public interface EventListener<T> {

    /**
     * Receives the value the invoker passes when calling onResult.
     */
    void onResult(T loadedValue);

}
