/*
 * Decides whether a failed request may run again and grows its timeout on each retry. retry raises
 * the count and the timeout, then throws the given error once the count exceeds maxNumRetries.
 */
package com.android.gmacs.downloader.oneshot;

public class DefaultRetryPolicy implements RetryPolicy {
  /** 初始化的超时时间 */
  public static final int DEFAULT_TIMEOUT_MS = 2500;

  /** 默认的重试次数 */
  public static final int DEFAULT_MAX_RETRIES = 1;

  /** 指数补偿 */
  public static final float DEFAULT_BACKOFF_MULT = 1f;

  /** 当前的超时时间 */
  private int currentTimeoutMs;

  /** 当前的重试次数*/
  private int currentRetryCount;

  /** 总的重试次数 */
  private final int maxNumRetries;

  /** 基数补偿 */
  private final float backoffMultiplier;

  public DefaultRetryPolicy() {
    this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
  }

  /**
   * @param initialTimeoutMs   默认超时时间
   * @param maxNumRetries      最大尝试次数
   * @param backoffMultiplier  超时后的乘数
   */
  public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
    currentTimeoutMs = initialTimeoutMs;
    this.maxNumRetries = maxNumRetries;
    this.backoffMultiplier = backoffMultiplier;
  }

  /**
   * @return 当前超时时间
   */
  @Override
  public int getCurrentTimeout() {
    return currentTimeoutMs;
  }

  /**
   * @returns 当前重试次数
   */
  @Override
  public int getCurrentRetryCount() {
    return currentRetryCount;
  }

  /**
   * @return 基数补偿
   */
  public float getBackoffMultiplier() {
    return backoffMultiplier;
  }

  /**
   * 执行重试
   * @param error   异常
   */
  @Override
  public void retry(VolleyError error) throws VolleyError {
    currentRetryCount++;
    // Adds the timeout times the multiplier, so with the default of 1 the timeout doubles: 2500 ms
    // becomes 5000 ms.
    currentTimeoutMs += (currentTimeoutMs * backoffMultiplier);
    if (!hasAttemptRemaining()) {
      throw error;
    }
  }

  /**
   * 检测重试时候还有次数
   * @returns true 是还有重试次数
   */
  protected boolean hasAttemptRemaining() {
    // With the default of 1, the first retry (count 1) is allowed and the second (count 2) throws,
    // giving two attempts in all.
    return currentRetryCount <= maxNumRetries;
  }
}
