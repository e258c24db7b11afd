/* Stand-in for Bio-Formats' loci.formats.ome.OMEXMLMetadataImpl (old API, double times and PositiveInteger wavelength), which no registry serves: stores into ome-xml's ome.xml.meta.OMEXMLMetadataImpl. */
package loci.formats.ome;

import ome.units.UNITS;
import ome.units.quantity.Length;
import ome.units.quantity.Time;
import ome.xml.model.OME;
import ome.xml.model.Pixels;
import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.NonNegativeInteger;
import ome.xml.model.primitives.PositiveInteger;
import ome.xml.model.primitives.Timestamp;

/**
 * Hands every call on to a wrapped {@link ome.xml.meta.OMEXMLMetadataImpl}, converting times (milliseconds) to
 * {@link Time} in {@link UNITS#MILLISECOND} and wavelengths (nanometres) to {@link Length} in
 * {@link UNITS#NANOMETER}. It wraps rather than extends because {@link #getPlaneExposureTime} returns a double here.
 * As in ome-xml, a setter creates the element it addresses only if its index is the next free one.
 */
public class OMEXMLMetadataImpl implements OMEXMLMetadata
{
	private final ome.xml.meta.OMEXMLMetadataImpl ome = new ome.xml.meta.OMEXMLMetadataImpl();

	public OMEXMLMetadataImpl()
	{
	}

	@Override
	public void setImageName( final String name, final int imageIndex )
	{
		ome.setImageName( name, imageIndex );
	}

	@Override
	public void setPixelsSizeX( final PositiveInteger sizeX, final int imageIndex )
	{
		ome.setPixelsSizeX( sizeX, imageIndex );
	}

	@Override
	public void setPixelsSizeY( final PositiveInteger sizeY, final int imageIndex )
	{
		ome.setPixelsSizeY( sizeY, imageIndex );
	}

	@Override
	public void setPixelsSizeT( final PositiveInteger sizeT, final int imageIndex )
	{
		ome.setPixelsSizeT( sizeT, imageIndex );
	}

	@Override
	public void setPixelsType( final PixelType type, final int imageIndex )
	{
		ome.setPixelsType( type, imageIndex );
	}

	@Override
	public void setUUIDFileName( final String fileName, final int imageIndex, final int tiffDataIndex )
	{
		ome.setUUIDFileName( fileName, imageIndex, tiffDataIndex );
	}

	@Override
	public void setImageAcquisitionDate( final Timestamp date, final int imageIndex )
	{
		ome.setImageAcquisitionDate( date, imageIndex );
	}

	@Override
	public Timestamp getImageAcquisitionDate( final int imageIndex )
	{
		return ome.getImageAcquisitionDate( imageIndex );
	}

	@Override
	public void setTiffDataPlaneCount( final NonNegativeInteger planeCount, final int imageIndex,
			final int tiffDataIndex )
	{
		ome.setTiffDataPlaneCount( planeCount, imageIndex, tiffDataIndex );
	}

	@Override
	public NonNegativeInteger getTiffDataPlaneCount( final int imageIndex, final int tiffDataIndex )
	{
		final Pixels pixels = pixels( imageIndex );
		if ( pixels == null || tiffDataIndex < 0 || tiffDataIndex >= pixels.sizeOfTiffDataList() )
			return null;
		return pixels.getTiffData( tiffDataIndex ).getPlaneCount();
	}

	@Override
	public void setPlaneDeltaT( final Double deltaTMs, final int imageIndex, final int planeIndex )
	{
		ome.setPlaneDeltaT( deltaTMs == null ? null : new Time( deltaTMs, UNITS.MILLISECOND ), imageIndex, planeIndex );
	}

	@Override
	public void setPlaneExposureTime( final double exposureMs, final int imageIndex, final int planeIndex )
	{
		ome.setPlaneExposureTime( Double.isNaN( exposureMs ) ? null : new Time( exposureMs, UNITS.MILLISECOND ),
				imageIndex, planeIndex );
	}

	@Override
	public double getPlaneExposureTime( final int imageIndex, final int planeIndex )
	{
		final Pixels pixels = pixels( imageIndex );
		if ( pixels == null || planeIndex < 0 || planeIndex >= pixels.sizeOfPlaneList() )
			return Double.NaN;
		final Time t = pixels.getPlane( planeIndex ).getExposureTime();
		final Number ms = t == null ? null : t.value( UNITS.MILLISECOND );
		return ms == null ? Double.NaN : ms.doubleValue();
	}

	@Override
	public void setChannelExcitationWavelength( final PositiveInteger wavelengthNm, final int imageIndex,
			final int channelIndex )
	{
		ome.setChannelExcitationWavelength(
				wavelengthNm == null ? null : new Length( wavelengthNm.getValue(), UNITS.NANOMETER ), imageIndex,
				channelIndex );
	}

	/** The pixels of the image, null if the image or its pixels are missing (where ome-xml throws: "not set"). */
	private Pixels pixels( final int imageIndex )
	{
		final OME root = ( OME ) ome.getRoot();
		return imageIndex < 0 || imageIndex >= root.sizeOfImageList() ? null : root.getImage( imageIndex ).getPixels();
	}
}
