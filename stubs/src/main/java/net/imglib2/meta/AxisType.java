/* Stand-in for the old imglib2 metadata API (net.imglib2.meta), which no served imglib2 has: the kind of an image axis. */
package net.imglib2.meta;

/** The kind of an image axis (X, Y, Z, Channel, Time, ...), known by its label. */
public interface AxisType
{
	/** The axis label, e.g. "X", "Y", "Z", "Channel" or "Time". */
	String getLabel();
}
