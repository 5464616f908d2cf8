/* Stand-in for constraintlayout-core's ConstraintWidget: only the members the app's code names, for paths no job reaches. */
package widget;

public class LayoutWidget {
    public int[] dimensionBehaviors = new int[2];
    public int[] resolvedMatchConstraintDefault = new int[2];
    public float dimensionRatio;
    public boolean hasBaseline;
    public int baselineDistance;
    int width;
    int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        // No minimum-width clamp, unlike constraintlayout.
        this.width = width;
    }

    public void setHeight(int height) {
        // No minimum-height clamp either.
        this.height = height;
    }
}
