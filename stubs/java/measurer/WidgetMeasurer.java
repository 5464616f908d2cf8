/* Stand-in for constraintlayout-core's BasicMeasure.Measurer: only the members the app's code names, for paths no job reaches. */
package measurer;

import measure.Measurement;

import widget.LayoutWidget;

public interface WidgetMeasurer {
    void measure(LayoutWidget widget, Measurement measurement);
}
