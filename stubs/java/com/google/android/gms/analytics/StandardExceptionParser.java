// Stand-in for Google Play services analytics' StandardExceptionParser: describes a throwable by
// its root cause's class, message and the first frame where it was thrown.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable throwable) {
		Throwable cause = throwable;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
		if (cause.getMessage() != null) {
			description.append(": ").append(cause.getMessage());
		}
		StackTraceElement[] trace = cause.getStackTrace();
		if (trace.length > 0) {
			description.append(" (@").append(trace[0].getClassName()).append(':')
					.append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
		}
		return description.append(" {").append(threadName).append('}').toString();
	}
}
