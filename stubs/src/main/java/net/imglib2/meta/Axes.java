/* Stand-in for the old imglib2 metadata API (net.imglib2.meta), which no served imglib2 has: the common axis types. */
package net.imglib2.meta;

/** The axis types the project uses, each with its label. */
public enum Axes implements AxisType
{
	X( "X" ), Y( "Y" ), Z( "Z" ), CHANNEL( "Channel" ), TIME( "Time" );

	private final String label;

	private Axes( final String label )
	{
		this.label = label;
	}

	@Override
	public String getLabel()
	{
		return label;
	}
}
