/* Stand-in for appcompat's TwilightManager.TwilightState: only the members the app's code names, for paths no job reaches. */
package daylight;

/**
 * Holds no twilight times, unlike appcompat.
 */
public class SunState {
}
