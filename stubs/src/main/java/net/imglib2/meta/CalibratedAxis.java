/* Stand-in for the old imglib2 metadata API (net.imglib2.meta), which no served imglib2 has: an axis of an ImgPlus. */
package net.imglib2.meta;

/** An image axis; here it only knows its type. */
public interface CalibratedAxis
{
	/** The type of this axis, e.g. {@link Axes#X}. */
	AxisType type();
}
