/* Stand-in for core's FontResourcesParserCompat: only the members the app's code names, for paths no job reaches. */
package fontres;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class FontFamilyParser {
    public static FamilyEntry parse(XmlResourceParser parser, Resources resources) throws XmlPullParserException, IOException {
        // Always null; core parses the font family.
        return null;
    }
}
