package org.cynono.hyakume;

public final class BuildConfig {
	public final static boolean DEBUG= false;
}
