// Stand-in for the AppBrain ad SDK's remote settings: no setting is ever served, so each answers
// its default.
package com.appbrain;

public class AppBrainSettings {
	public String get(String name, String defaultValue) {
		return defaultValue;
	}
}
