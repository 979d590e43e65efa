/*
 * Operator for lift that passes items and completion to the downstream subscriber but turns any
 * upstream error into a normal completion, so downstream never sees the error. Each signal is
 * dropped once downstream has unsubscribed.
 */
package com.dortefen.commoncode.network.rx.operator;

import rx.Observable;
import rx.Subscriber;

/**
 * 忽略上游错误，将错误转为正常结束
 */

public class RxOperatorIgnoreError<T> implements Observable.Operator<T, T> {

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> subscriber) {
        // A new wrapper is made for each subscription; it holds only the downstream reference.
        return new SubscriberIgnoreError<>(subscriber);
    }

    private static class SubscriberIgnoreError<T> extends Subscriber<T> {
        private final Subscriber<? super T> downstream;

        public SubscriberIgnoreError(Subscriber<? super T> origin) {
            // Passing origin to super shares its subscription, so unsubscribing downstream also
            // unsubscribes this wrapper.
            super(origin);
            downstream = origin;
        }

        @Override
        public void onCompleted() {
            if (!downstream.isUnsubscribed()) {
                downstream.onCompleted();
            }
        }

        @Override
        public void onError(Throwable e) {
            if (!downstream.isUnsubscribed()) {
                // 屏蔽错误，后续subscriber按正常数据处理
                downstream.onCompleted();
            }
        }

        @Override
        public void onNext(T t) {
            if (!downstream.isUnsubscribed()) {
                downstream.onNext(t);
            }
        }
    }
}
