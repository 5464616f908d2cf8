/* Stand-in for core's FontResourcesParserCompat.FamilyResourceEntry: only the members the app's code names, for paths no job reaches. */
package fontres;

public class FamilyEntry {
}
