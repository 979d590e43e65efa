package com.dortefen.commoncode.network.rx.interop;

import io.reactivex.Observable;
import io.reactivex.annotations.SchedulerSupport;
import io.reactivex.internal.functions.ObjectHelper;

/**
 * Convert RxJava 1 {@code rx.Observable} into RxJava 2 {@code io.reactivex.Observable}.
 */
public class RxJavaInterop {
    /**
     * Throws rather than staying empty so even reflective construction fails; the class only holds
     * static helpers.
     */
    private RxJavaInterop() {
        throw new IllegalStateException("No instances!");
    }

    /**
     * Convert a V1 {@code rx.Observable} into a V2 {@code io.reactivex.Observable}.
     *
     * @param source the source {@code rx.Observable} instance to convert from, not null
     * @param <T>    the element type of the flows
     * @return the wrapped {@code rx.Observable} as an {@code io.reactivex.Observable}
     * @throws NullPointerException if {@code source} is null
     */
    @SchedulerSupport(SchedulerSupport.NONE)
    public static <T> Observable<T> toV2Observable(rx.Observable<T> source) {
        // The null check runs at call time, before any subscription.
        ObjectHelper.requireNonNull(source, "source is null");
        return new ObservableV1ToObservableV2<>(source);
    }
}
