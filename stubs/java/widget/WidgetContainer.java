/* Stand-in for constraintlayout-core's ConstraintWidgetContainer: only the members the app's code names, for paths no job reaches. */
package widget;

import java.util.ArrayList;
import java.util.List;

public class WidgetContainer extends LayoutWidget {
    public int minWidth;
    public int minHeight;
    public List children = new ArrayList();
    public DependencyGraph dependencyGraph = new DependencyGraph();

    /**
     * Does nothing; constraintlayout solves the layout here.
     */
    public void layout() {
    }

    /** constraintlayout-core's DependencyGraph. */
    public static class DependencyGraph {
        public boolean needsRebuild;
    }
}
