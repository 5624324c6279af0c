// Stand-in for xUtils 2's ResponseInfo: what a finished request gives its callback.
package com.lidroid.xutils.http;

/**
 * Carries only result; xUtils's ResponseInfo also holds the status code and reason phrase.
 */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
