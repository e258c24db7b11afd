/* Stand-in for the old imglib2 metadata API (net.imglib2.meta), which no served imglib2 has: an Img with one axis per dimension. */
package net.imglib2.meta;

import java.util.Iterator;
import java.util.Objects;

import net.imglib2.Cursor;
import net.imglib2.Interval;
import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.ImgFactory;
import net.imglib2.meta.axis.DefaultLinearAxis;

/**
 * Wraps an {@link Img}, handing every call on to it, and keeps one axis per dimension. The axes default by
 * position to X, Y, Z, Channel, Time; further dimensions get an axis labelled "Unknown".
 */
public class ImgPlus< T > implements Img< T >
{
	private static final AxisType[] DEFAULT_TYPES = { Axes.X, Axes.Y, Axes.Z, Axes.CHANNEL, Axes.TIME };

	private static final AxisType UNKNOWN = () -> "Unknown";

	private final Img< T > img;

	private final CalibratedAxis[] axes;

	public ImgPlus( final Img< T > img )
	{
		this.img = Objects.requireNonNull( img, "img" );
		axes = new CalibratedAxis[ img.numDimensions() ];
		for ( int d = 0; d < axes.length; d++ )
			axes[ d ] = new DefaultLinearAxis( d < DEFAULT_TYPES.length ? DEFAULT_TYPES[ d ] : UNKNOWN );
	}

	/** Sets the axis of dimension d. */
	public void setAxis( final CalibratedAxis axis, final int d )
	{
		axes[ d ] = Objects.requireNonNull( axis, "axis" );
	}

	/** The axis of dimension d. */
	public CalibratedAxis axis( final int d )
	{
		return axes[ d ];
	}

	/** A copy of the image with the same axes (axes are immutable, so they are shared). */
	@Override
	public ImgPlus< T > copy()
	{
		final ImgPlus< T > copy = new ImgPlus<>( img.copy() );
		System.arraycopy( axes, 0, copy.axes, 0, axes.length );
		return copy;
	}

	@Override
	public ImgFactory< T > factory()
	{
		return img.factory();
	}

	@Override
	public int numDimensions()
	{
		return img.numDimensions();
	}

	@Override
	public long dimension( final int d )
	{
		return img.dimension( d );
	}

	@Override
	public void dimensions( final long[] dimensions )
	{
		img.dimensions( dimensions );
	}

	@Override
	public long min( final int d )
	{
		return img.min( d );
	}

	@Override
	public long max( final int d )
	{
		return img.max( d );
	}

	@Override
	public RandomAccess< T > randomAccess()
	{
		return img.randomAccess();
	}

	@Override
	public RandomAccess< T > randomAccess( final Interval interval )
	{
		return img.randomAccess( interval );
	}

	@Override
	public Cursor< T > cursor()
	{
		return img.cursor();
	}

	@Override
	public Cursor< T > localizingCursor()
	{
		return img.localizingCursor();
	}

	@Override
	public long size()
	{
		return img.size();
	}

	@Override
	public T firstElement()
	{
		return img.firstElement();
	}

	@Override
	public Object iterationOrder()
	{
		return img.iterationOrder();
	}

	@Override
	public Iterator< T > iterator()
	{
		return img.iterator();
	}
}
