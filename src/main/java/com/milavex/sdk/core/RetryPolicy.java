package com.milavex.sdk.core;

/**
 * The default retry policy for requests.
 */
public class RetryPolicy implements RetryStrategy {

	/**
	 * The current timeout in milliseconds.
	 */
	private int currentTimeout;

	/**
	 * The current retry count.
	 */
	private int currentRetryCount;

	private final int initialTimeout;
	/**
	 * The maximum number of attempts.
	 */
	private final int maxRetries;

	/**
	 * Creates a new retry policy with default values.
	 */
	public RetryPolicy() {
		// The defaults are a 5000 ms timeout and 2 retries.
		this(5000, 2, 0f);
	}
	
	public int getInitialTimeout(){
		return initialTimeout;
	}

	/**
	 * Constructs a new retry policy.
	 *
	 * @param initialTimeout
	 *            The initial timeout for the policy.
	 * @param maxRetries
	 *            The maximum number of retries.
	 * @param backoffMultiplier
	 *            Not used.
	 */
	public RetryPolicy(int initialTimeout, int maxRetries,
			float backoffMultiplier) {
		this.initialTimeout = initialTimeout;
		this.currentTimeout = initialTimeout;
		this.maxRetries = maxRetries;

	}

	public RetryPolicy(int initialTimeout, int maxTimeout, int maxRetries,
			float backoffMultiplier) {
		this.initialTimeout = initialTimeout;
		// The current timeout starts at maxTimeout, while getInitialTimeout still returns
		// initialTimeout.
		this.currentTimeout = maxTimeout;
		this.maxRetries = maxRetries;

	}

	/**
	 * Returns the current timeout.
	 */
	public int getCurrentTimeout() {
		return currentTimeout;
	}

	/**
	 * Returns the current retry count.
	 */
	public int getCurrentRetryCount() {
		return currentRetryCount;
	}

	/**
	 * Prepares for the next retry by applying a backoff to the timeout.
	 * 
	 * @param error
	 *            The error code of the last attempt.
	 */
	@Override
	public void retry(BidError error) throws BidError {
		currentRetryCount++;
		// Multiplying by 0f adds nothing, so the timeout stays the same on every retry.
		currentTimeout += (int) (currentTimeout * 0f);
		// With maxRetries 2, the first two calls return and the third rethrows the given error.
		if (currentRetryCount > maxRetries) {
			throw error;
		}

	}
}
