package com.dortefen.commoncode.network.rx;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * 描述：
 * 对请求异常进行重新尝试，并且可以设置错误异常时间间隔。
 *
 */

public class RxRetryWithDelay implements
        Func1<Observable<? extends Throwable>, Observable<?>> {

    // 最大尝试次数
    private final int maxRetryTimes;
    // 尝试次数
    private int retryCount = 0;
    // 延迟时间 单位:ms
    private long delay;

    /**
     * 构造方法
     *
     * @param maxRetryTimes 最大重试次数
     * @param delay         间隔时间 单位:ms 默认延迟10ms
     */
    public RxRetryWithDelay(final int maxRetryTimes, long delay) {
        // A delay of zero or less becomes 10 ms. maxRetryTimes 3 allows up to four attempts in
        // all.
        this.maxRetryTimes = maxRetryTimes;
        this.delay = delay > 0 ? delay : 10;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> attempts) {
        return attempts.flatMap(new Func1<Throwable, Observable<?>>() {
            @Override
            public Observable<?> call(Throwable throwable) {
                // retryCount belongs to this instance and is never reset, so reusing one instance
                // shares the retry budget across subscriptions.
                if (retryCount < maxRetryTimes) {
                    // When this Observable calls onNext, the original
                    // Observable will be retried (i.e. re-subscribed).
                    retryCount++;
                    return Observable.timer(delay, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
