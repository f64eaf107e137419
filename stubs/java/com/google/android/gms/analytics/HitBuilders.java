// Stand-in for Google Play services analytics' HitBuilders: builds a hit as a map of fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			// This stub uses plain key names; the library keys hit fields with '&'-prefixed
			// parameter names.
			hit.put("hit_type", "screenview");
			return hit;
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public ExceptionBuilder() {
			hit.put("hit_type", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			hit.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			hit.put("fatal", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
