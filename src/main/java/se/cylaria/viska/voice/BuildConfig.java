package se.cylaria.viska.voice;

public final class BuildConfig
{
	/* Application base package */
	public static final String APPLICATION_ID = "se.cylaria.viska.voice";
	/* Basic information */
	public static final String VERSION_NAME = "0.9.1";
	public static final int VERSION_CODE = 18;
	public static final boolean DEBUG = false;
	public static final String BUILD_TYPE = "release";
}
