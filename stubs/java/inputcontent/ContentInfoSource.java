/* Stand-in for core's InputContentInfoCompat base implementation: only the members the app's code names, for paths no job reaches. */
package inputcontent;

import input.InputContent;

public interface ContentInfoSource extends InputContent {
}
