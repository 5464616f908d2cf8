/* Stand-in for constraintlayout-core's BasicMeasure.Measure: only the members the app's code names, for paths no job reaches. */
package measure;

public class Measurement {
    public int horizontalBehavior;
    public int verticalBehavior;
    public int horizontalDimension;
    public int verticalDimension;
    public int measureStrategy;
    public int measuredWidth;
    public int measuredHeight;
    public int measuredBaseline;
    public boolean measuredNeedsSolverPass;
    public boolean measuredHasBaseline;
}
