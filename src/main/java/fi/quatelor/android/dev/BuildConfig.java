package fi.quatelor.android.dev;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
