/*
 * Reads imaging metadata from .vws and .log text files into OMEXMLMetadata objects, one per info
 * block, for callers to fetch through getMetadata. readMetadata empties the shared list and then
 * picks a parser by file extension. readLog fills one OMEXMLMetadataImpl per block from lines
 * matching fixed patterns, and closes the block at an "<end of info>" line. readVws scans the
 * lines for wavelength, start time, name and timing values and resets them at each .pst line. Both
 * parsers print I/O errors to standard output and swallow them, so a failed read returns normally
 * with whatever was gathered.
 */
package org.knime.neuro.movie.vwsreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loci.formats.ome.OMEXMLMetadata;
import loci.formats.ome.OMEXMLMetadataImpl;

import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.NonNegativeInteger;
import ome.xml.model.primitives.PositiveInteger;
import ome.xml.model.primitives.Timestamp;

/**
 * The class reads out the metadata of .vws and .log files and interprets them.
 */
public final class ReadMetaDataFromVWSLOGFiles
{
	/**
	 * contains the metadata representation of the bioformat xml metadata
	 * 
	 */
	private List< OMEXMLMetadata > m_meta_container = new ArrayList< OMEXMLMetadata >();

	/**
	 * a String for the parent directory of the read file, ending with the file separator
	 */
	private String directory;

	/**
	 * a String for the filename of the read file - used to decide which format is read
	 * 
	 */
	private String filename;

	/**
	 * return the metadata as a list with one OMEXMLMetadataImpl for each info block.
	 * 
	 * @return the metadata read by the last call of readMetadata
	 */
	public List< OMEXMLMetadata > getMetadata()
	{
		// The field itself is returned, not a copy, so the next readMetadata call empties the list
		// under any caller still holding it.
		return m_meta_container;
	}

	/**
	 * Throws NullPointerException for a null file and FileNotFoundException for a missing one,
	 * before any state changes; any other name than *.vws or *.log gives IllegalArgumentException.
	 */
	public void readMetadata( final File f ) throws FileNotFoundException
	{
		if ( f == null )
		{
			throw new NullPointerException();
		}
		if ( !f.exists() )
		{
			throw new FileNotFoundException();
		}
		filename = f.getName();
		directory = f.getParent() + File.separator;

		// Cleared before the extension check, so an unsupported file still leaves the list empty;
		// endsWith is case-sensitive, so "A.VWS" is rejected.
		m_meta_container.clear();
		if ( filename.endsWith( ".vws" ) )
		{
			readVws( f );
		}
		else if ( filename.endsWith( ".log" ) )
		{
			readLog( f );
		}
		else
		{
			throw new IllegalArgumentException( "Unsupport file Format" );
		}
	}

	/**
	 * Walks the file once, keeping the latest wavelength, start time, name and timing in locals;
	 * the numerator flag decides which branch handles the next .pst line.
	 */
	private void readVws( final File vws_file )
	{
		FileReader fr = null;
		BufferedReader br = null;

		final List< String > protocol_info = new ArrayList< String >();
		String current_name_string = "";
		String current_time_string = "";
		@SuppressWarnings( "unused" )
		String current_filename_string = "";
		int current_exact_timing = 0;
		int current_wavelength = 0;
		boolean seen_numerator = false;
		boolean seen_time_code_info = false;

		final Pattern numbers = Pattern.compile( "[0-9]+ [0-9]+" );

		try
		{
			fr = new FileReader( vws_file );
			br = new BufferedReader( fr );

			String line = br.readLine();
			String new_line = null;

			while ( line != null )
			{
				byte current_char;

				// drop control characters from the line
				final StringBuilder tmp_line = new StringBuilder();
				// The char is narrowed to a byte before the test, so besides codes below 0x20, a
				// char whose low byte is 0x80 or more is dropped too; 'é' (0xE9) becomes -23 and
				// is removed.
				for ( int i = 0; i < line.length(); i++ )
				{
					current_char = ( byte ) line.charAt( i );
					if ( current_char >= 0x20 )
					{
						tmp_line.append( line.charAt( i ) );
					}
				}
				new_line = tmp_line.toString();

				if ( new_line.contains( "wavelength" ) && !new_line.contains( "increment" ) )
				{
					// Takes everything after the first colon; a value that is not an integer
					// throws NumberFormatException, which is not caught and leaves readMetadata.
					current_wavelength =
							Integer.valueOf( new_line.substring( new_line.indexOf( ":" ) + 1, new_line.length() )
									.trim() );
				}

				if ( new_line.contains( "Size" ) && new_line.contains( "Binn." ) && new_line.contains( ".prt" ) )
				{
					protocol_info.add( new_line );
				}

				if ( new_line.contains( "Start time of experiment :" ) )
				{
					// Cuts from after " : " to one char before the first capital M; "Start time of
					// experiment : 10:15:00 AM" gives "10:15:00".
					current_time_string =
							new_line.substring( new_line.indexOf( " : " ) + 3, new_line.indexOf( "M" ) - 1 ).trim();
				}

				if ( new_line.contains( "Numerator" ) )
				{
					seen_numerator = true;
				}

				if ( new_line.contains( "Styles" ) )
				{
					// The name is the trimmed text before "Styles", so "Cell1 Styles" gives
					// "Cell1".
					current_name_string = new_line.substring( 0, new_line.indexOf( "Styles" ) ).trim();
				}

				if ( new_line.contains( "Time Code Information" ) )
				{
					seen_time_code_info = true;
				}

				final Matcher timing = numbers.matcher( new_line );
				// Only the first line after a "Time Code Information" header that is exactly two
				// space-separated integers counts; "0 125" gives 125, and the flag is then
				// cleared.
				if ( seen_time_code_info && timing.matches() )
				{
					final String[] s = new_line.split( " " );
					try
					{
						current_exact_timing = Integer.valueOf( s[ 1 ].trim() );
					}
					catch ( final Exception e )
					{
						// The pattern already guarantees digits, so this catch is reached when the
						// second number is too large for an int.
						current_exact_timing = Integer.MIN_VALUE;
					}
					seen_time_code_info = false;
				}

				// A .pst line containing "dbb" ends a block: both branches reset the gathered
				// values, and the second also clears the numerator flag for the next block.
				if ( new_line.contains( ".pst" ) && new_line.contains( "dbb" ) && !seen_numerator )
				{
					final int end = new_line.lastIndexOf( ".pst" ) + 4;
					final int start = new_line.lastIndexOf( "\\dbb" ) + 1;
					current_filename_string = new_line.substring( start, end );

					current_name_string = "";
					current_time_string = "";
					current_filename_string = "";
					current_exact_timing = 0;
					current_wavelength = 0;

				}
				else if ( new_line.contains( ".pst" ) && new_line.contains( "dbb" ) && seen_numerator )
				{
					current_name_string = "";
					current_time_string = "";
					current_filename_string = "";
					current_exact_timing = 0;
					current_wavelength = 0;

					seen_numerator = false;
				}

				line = br.readLine();

			}

		}
		catch ( final FileNotFoundException fnfe )
		{
			// Read errors are reported here and not rethrown, so the caller only sees an empty or
			// partial result.
			System.out.println( fnfe );
		}
		catch ( final IOException ioe )
		{
			System.out.println( ioe );
		}
		finally
		{
			try
			{
				if ( fr != null )
				{
					fr.close();
				}
			}
			catch ( final IOException e )
			{
				System.out.println( e );
			}
		}

	}

	/**
	 * Each field line is matched against the whole line (matches, not find), and every value goes
	 * to image 0 of the current impl, so each impl describes one image.
	 */
	private void readLog( final File log_file )
	{
		FileReader fr = null;
		BufferedReader br = null;

		try
		{
			fr = new FileReader( log_file );
			br = new BufferedReader( fr );

			final Pattern name = Pattern.compile( "\\[.+\\]", Pattern.CASE_INSENSITIVE );
			final Pattern size = Pattern.compile( "Size: .+", Pattern.CASE_INSENSITIVE );
			final Pattern location = Pattern.compile( "Location: .+\\.pst", Pattern.CASE_INSENSITIVE );
			final Pattern utc = Pattern.compile( "UTC time: [0-9]+", Pattern.CASE_INSENSITIVE );
			final Pattern timing = Pattern.compile( "timing \\[ms\\]: .+", Pattern.CASE_INSENSITIVE );
			final Pattern time = Pattern.compile( "Start time of experiment : .+", Pattern.CASE_INSENSITIVE );
			final Pattern monochro =
					Pattern.compile( "Monochromator wavelength \\[nm\\]: [0-9]+", Pattern.CASE_INSENSITIVE );
			final Pattern exposure = Pattern.compile( "Exposure time \\[ms\\]: .+", Pattern.CASE_INSENSITIVE );
			final Pattern numerator = Pattern.compile( "Numerator: .+", Pattern.CASE_INSENSITIVE );
			final Pattern eoi = Pattern.compile( "<end of info>", Pattern.CASE_INSENSITIVE );

			// Holds the block being built; it is added to the list only at "<end of info>", so
			// lines after the last such marker are never added.
			OMEXMLMetadataImpl impl = new OMEXMLMetadataImpl();
			String line = br.readLine();

			while ( line != null )
			{

				if ( name.matcher( line ).matches() )
				{
					// The whole trimmed line, brackets included, becomes the image name: "[Cell
					// 1]" is stored as "[Cell 1]".
					impl.setImageName( line.trim(), 0 );
				}

				if ( size.matcher( line ).matches() )
				{
					// expected form: "Size: <width>x<height> ... slice(s) <frames> ..."
					final String[] s1 = line.split( "Size:[ ]+" );
					// Expects "Size: <w>x<h> <text> slice(s) <n> <text>", e.g. "Size: 512x256 px
					// slice(s) 100 fr" (or "512x256x3 px slice(s) 100 fr") gives width 512, height
					// 256, frames 100. A space must follow the frame count, or substring is given -1
					// and throws.
					final int width = Integer.valueOf( s1[ 1 ].substring( 0, s1[ 1 ].indexOf( "x" ) ).trim() );
					final String[] s2 = s1[ 1 ].split( "[0-9]+x", 2 );
					final String temp = s2[ 1 ].trim();
					final int height = Integer.valueOf( temp.split( "[^0-9]" )[ 0 ] );
					final String[] s3 = s2[ 1 ].split( "slice\\(s\\)[ ]+" );
					final int frames = Integer.valueOf( s3[ 1 ].substring( 0, s3[ 1 ].indexOf( " " ) ) );

					impl.setPixelsSizeX( new PositiveInteger( width ), 0 );
					impl.setPixelsSizeY( new PositiveInteger( height ), 0 );
					impl.setPixelsSizeT( new PositiveInteger( frames ), 0 );

				}

				if ( location.matcher( line ).matches() )
				{
					final String[] s = line.split( "Location: " );

					// Stores the text after "Location: ", such as "run1.pst" from "Location:
					// run1.pst", as the file name of the first UUID entry.
					impl.setUUIDFileName( s[ 1 ].trim(), 0, 0 );

				}

				if ( utc.matcher( line ).matches() )
				{
					final String[] s = line.split( "UTC time: " );
					// The digits after "UTC time: " are passed as they are to Timestamp.
					impl.setImageAcquisitionDate( new Timestamp( s[ 1 ].trim() ), 0 );
				}

				if ( timing.matcher( line ).matches() )
				{
					final String[] s = line.split( "timing \\[ms\\]: " )[ 1 ].split( " " );
					// One plane per space-separated value: "timing [ms]: 0 50 100" gives a plane
					// count of 3 and delta-T values 0, 50 and 100 for planes 0 to 2.
					impl.setTiffDataPlaneCount( new NonNegativeInteger( s.length ), 0, 0 );

					// Plane 0's exposure time is read before the loop, so an exposure line that
					// came earlier in the block is copied to every new plane.
					final double exposTime = impl.getPlaneExposureTime( 0, 0 );

					for ( int i = 0; i < s.length; i++ )
					{
						impl.setPlaneDeltaT( Double.valueOf( s[ i ].trim() ), 0, i );
						impl.setPlaneExposureTime( exposTime, 0, i );
					}
				}

				// A start time replaces only a date that a UTC time line of the block has set.
				if ( time.matcher( line ).matches() && impl.getImageAcquisitionDate( 0 ) != null
						&& !impl.getImageAcquisitionDate( 0 ).getValue().isEmpty() )
				{
					final String[] s = line.split( "Start time of experiment : " );

					impl.setImageAcquisitionDate( new Timestamp( s[ 1 ].trim() ), 0 );
				}

				if ( monochro.matcher( line ).matches() )
				{
					final int wavelength =
							Integer.valueOf( line.substring( line.indexOf( ":" ) + 1, line.length() ).trim() );
					// The number after the colon is stored as the excitation wavelength of channel
					// 0; "Monochromator wavelength [nm]: 340" gives 340.
					impl.setChannelExcitationWavelength( new PositiveInteger( wavelength ), 0, 0 );
				}

				if ( exposure.matcher( line ).matches() )
				{
					final String[] s = line.split( "Exposure time \\[ms\\]: " );
					final double exTi = Double.parseDouble( s[ 1 ].trim() );

					final NonNegativeInteger planeCount = impl.getTiffDataPlaneCount( 0, 0 );

					// After a timing line the exposure time goes to every plane; before one, only
					// to plane 0, and a later timing line then copies it onward.
					if ( planeCount != null && planeCount.getValue().intValue() > 0 )
						for ( int i = 0; i < planeCount.getValue().intValue(); i++ )
						{
							impl.setPlaneExposureTime( exTi, 0, i );
						}
					else
					{
						impl.setPlaneExposureTime( exTi, 0, 0 );
					}
				}

				if ( numerator.matcher( line ).matches() )
				{
					// Only the presence of a numerator line matters; its value is not read.
					impl.setPixelsType( PixelType.DOUBLE, 0 );
				}

				if ( eoi.matcher( line ).matches() )
				{
					// A fresh impl starts the next block, so no values carry over between blocks.
					m_meta_container.add( impl );
					impl = new OMEXMLMetadataImpl();

				}

				line = br.readLine();
			}

		}
		catch ( final FileNotFoundException fnfe )
		{
			// As in readVws, errors are printed and swallowed, and blocks completed before the
			// error stay in the list.
			System.out.println( fnfe );
		}
		catch ( final IOException ioe )
		{
			System.out.println( ioe );
		}
		finally
		{
			try
			{
				if ( fr != null )
				{
					fr.close();
				}
			}
			catch ( final IOException e )
			{
				System.out.println( e );
			}
		}
	}

	@SuppressWarnings( "unused" )
	private List< Integer > readInf( final File inf_file )
	{
		FileReader fr = null;
		BufferedReader br = null;

		final List< Integer > return_list = new ArrayList< Integer >();
		int width = -1;
		int height = -1;
		int frames = -1;

		try
		{
			fr = new FileReader( inf_file );
			br = new BufferedReader( fr );

			final Pattern width_p = Pattern.compile( "Width=[0-9]+", Pattern.CASE_INSENSITIVE );
			final Pattern height_p = Pattern.compile( "Height=[0-9]+", Pattern.CASE_INSENSITIVE );
			final Pattern frames_p = Pattern.compile( "Frames=[0-9]+", Pattern.CASE_INSENSITIVE );

			String line = br.readLine();

			while ( line != null )
			{

				final Matcher width_m = width_p.matcher( line );
				if ( width_m.matches() )
				{
					final String[] n = line.split( "=" );
					width = Integer.valueOf( n[ 1 ] );
				}

				final Matcher height_m = height_p.matcher( line );
				if ( height_m.matches() )
				{
					final String[] n = line.split( "=" );
					height = Integer.valueOf( n[ 1 ] );
				}

				final Matcher frames_m = frames_p.matcher( line );
				if ( frames_m.matches() )
				{
					final String[] n = line.split( "=" );
					frames = Integer.valueOf( n[ 1 ] );
				}

				line = br.readLine();
			}

		}
		catch ( final FileNotFoundException fnfe )
		{
			System.out.println( fnfe );
		}
		catch ( final IOException ioe )
		{
			System.out.println( ioe );
		}
		finally
		{
			try
			{
				if ( fr != null )
				{
					fr.close();
				}
			}
			catch ( final IOException e )
			{
				System.out.println( e );
			}
		}

		return_list.add( width );
		return_list.add( height );
		return_list.add( frames );
		return return_list;
	}

}
