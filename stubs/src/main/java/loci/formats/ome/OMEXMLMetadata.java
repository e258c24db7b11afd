/* Stand-in for Bio-Formats' loci.formats.ome.OMEXMLMetadata (old API, double times and PositiveInteger wavelength), which no registry serves. */
package loci.formats.ome;

import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.NonNegativeInteger;
import ome.xml.model.primitives.PositiveInteger;
import ome.xml.model.primitives.Timestamp;

/**
 * OME-XML metadata with the old Bio-Formats members the project calls. Times are plain numbers in milliseconds,
 * wavelengths in nanometres; an exposure time of NaN means "not set".
 */
public interface OMEXMLMetadata
{
	void setImageName( String name, int imageIndex );

	void setPixelsSizeX( PositiveInteger sizeX, int imageIndex );

	void setPixelsSizeY( PositiveInteger sizeY, int imageIndex );

	void setPixelsSizeT( PositiveInteger sizeT, int imageIndex );

	void setPixelsType( PixelType type, int imageIndex );

	void setUUIDFileName( String fileName, int imageIndex, int tiffDataIndex );

	void setImageAcquisitionDate( Timestamp date, int imageIndex );

	Timestamp getImageAcquisitionDate( int imageIndex );

	void setTiffDataPlaneCount( NonNegativeInteger planeCount, int imageIndex, int tiffDataIndex );

	NonNegativeInteger getTiffDataPlaneCount( int imageIndex, int tiffDataIndex );

	/** Time since the start of the acquisition, in milliseconds; null unsets it. */
	void setPlaneDeltaT( Double deltaTMs, int imageIndex, int planeIndex );

	/** Exposure time in milliseconds; NaN unsets it. */
	void setPlaneExposureTime( double exposureMs, int imageIndex, int planeIndex );

	/** Exposure time in milliseconds, NaN if the plane or its exposure time is not set. */
	double getPlaneExposureTime( int imageIndex, int planeIndex );

	/** Excitation wavelength in nanometres; null unsets it. */
	void setChannelExcitationWavelength( PositiveInteger wavelengthNm, int imageIndex, int channelIndex );
}
