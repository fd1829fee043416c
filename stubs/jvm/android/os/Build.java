package android.os;

/**
 * Stand-in for the device's build properties, for the command-line runs on a plain JVM (J2):
 * the framework's Build reads them from native system properties, which a JVM lacks.
 */
public class Build {
	public static class VERSION {
		public static final int SDK_INT = 35;
	}
}
