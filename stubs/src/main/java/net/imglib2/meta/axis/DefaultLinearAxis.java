/* Stand-in for the old imglib2 metadata API (net.imglib2.meta.axis), which no served imglib2 has: a plain axis of a given type. */
package net.imglib2.meta.axis;

import java.util.Objects;

import net.imglib2.meta.AxisType;
import net.imglib2.meta.CalibratedAxis;

/** An axis of a given type (no calibration is kept). Immutable. */
public class DefaultLinearAxis implements CalibratedAxis
{
	private final AxisType type;

	public DefaultLinearAxis( final AxisType type )
	{
		this.type = Objects.requireNonNull( type, "axis type" );
	}

	@Override
	public AxisType type()
	{
		return type;
	}
}
