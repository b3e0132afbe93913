package mxgs.science.data;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.tmutils.CollectObservation;
import asim.envsim.dhpu.tmutils.ObservationCollector;
import asim.science.data.Observation;

import common.Event;
import common.EventHandlerInterface;
import common.bitstring.BitString;
import common.bitstring.ReferredBitString;
import common.bitstring.StructuredBitString;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.ImageData;

/**
 *  A Pulse-Height Spectrum Observation.
 */
public class PulseHeightSpectrumObservation extends Observation {

	/**
	 * The internal TMONS for DAU 1 at the start of the observation. 
	 */
	public final InternalTmons startDau1InternalTmons;

	public final InternalTmons startDau2InternalTmons;

	public final InternalTmons startDau3InternalTmons;

	public final InternalTmons startDau4InternalTmons;

	public final ReferredBitString integrationPeriod;

	/**
	 * Contains a zero when the DHPU has provided valid data for the CZT plane.
	 * Contains a one when the DHPU has provided valid data for the BGO plane.
	 * 
	 */
	public final ReferredBitString dataProvided;

	public final PulseHeightSpectraData pulseHeightSpectraData;

	/**
	 * Contains zero when the DHPU has provided a valid Data End Marker, otherwise a Data Gap Marker.
	 */
	public final ReferredBitString endDataMarker;

	public final InternalTmons endDau1InternalTmons;

	public final InternalTmons endDau2InternalTmons;

	public final InternalTmons endDau3InternalTmons;

	public final InternalTmons endDau4InternalTmons;

	/**
	 * Constructs a Pulse-Height Spectrum Observation structure from an array of bytes.
	 * 
	 * @param observation an array of bytes containing a Pulse-Height Spectrum Observation.
	 * @param logger a logger for error reporting.
	 * @throws Error if an illegal reference was made.
	 */
	public PulseHeightSpectrumObservation( byte[] observation, boolean isPartial, Logger logger ) 
	throws BitString.Error {

		// There are fourteen fields. The end marker and end TMONS follow a variable-length spectra
		// block, so their offsets depend on its size.
		super( observation, "Pulse-Height Spectrum Observation", 14, isPartial, logger );

		// The fixed header layout in bits is: time at 0, observation time at 64, start TMONS from
		// 128 to 383 in 64-bit steps, integration period at 384, data provided at 400, and spectra
		// from 416.
		fields[ 0 ] = timeLatestTcp = new TimeTcp( this, 0, "Time Latest TCP" );
		fields[ 1 ] = observationTime = new ObservationTime( this, 64 );
		fields[ 2 ] = startDau1InternalTmons = new InternalTmons( this, 128, "Start DAU 1" );
		fields[ 3 ] = startDau2InternalTmons = new InternalTmons( this, 192, "Start DAU 2" );
		fields[ 4 ] = startDau3InternalTmons = new InternalTmons( this, 256, "Start DAU 3" );
		fields[ 5 ] = startDau4InternalTmons = new InternalTmons( this, 320, "Start DAU 4" );
		fields[ 6 ] = integrationPeriod = new StructuredBitString(
				this, 384, 16, "Integration Period" );
		// dataProvided must be assigned before the spectra block, because the block's spectrum
		// count and label are both taken from it.
		fields[ 7 ] = dataProvided = new StructuredBitString(
				this, 400, 16, "Data Provided" );
		// If the 32 bits at 416 are all ones, a gap marker sits where the spectra would start and
		// no spectra are parsed. Otherwise a zero in dataProvided gives 4 CZT spectra and any
		// other value gives 12 BGO spectra.
		fields[ 8 ] = pulseHeightSpectraData = new PulseHeightSpectraData(
				this, 416, get( 416, 32 ) == 0xffffffff?0:( dataProvided.getInt() == 0?4:12 ), 
				dataProvided.getInt() == 0?"CZT":"BGO" );
		// Each spectrum is 16384 bits. With 4 spectra the block is 65536 bits, so the marker
		// starts at 65952 and End DAU 1 at 65984. With no spectra, the marker is the all-ones word
		// tested above.
		fields[ 9 ] = endDataMarker = new StructuredBitString(
				this, 416 + pulseHeightSpectraData.length(), 32, "Data End Marker" );
		fields[ 10 ] = endDau1InternalTmons = new InternalTmons(
				this, 448 + pulseHeightSpectraData.length(), "End DAU 1" );
		fields[ 11 ] = endDau2InternalTmons = new InternalTmons(
				this, 512 + pulseHeightSpectraData.length(), "End DAU 2" );
		fields[ 12 ] = endDau3InternalTmons = new InternalTmons(
				this, 576 + pulseHeightSpectraData.length(), "End DAU 3" );
		fields[ 13 ] = endDau4InternalTmons = new InternalTmons(
				this, 640 + pulseHeightSpectraData.length(), "End DAU 4" );
	}

	/**
	 * One spectrum is 1024 consecutive 16-bit channels, 16384 bits in all.
	 */
	public static class Spectrum extends StructuredBitString {
		public Spectrum( BitString target, int offset )
		throws BitString.ReferenceError {
			super( target, offset, 1024 * 16, "Spectrum", 1024 );
			for ( int i = 0;  i < fields.length; i++ )
				fields[ i ] = new ReferredBitString( this, i * 16, 16 );
		}
		
		public BasicHDU makeFitsHDU() throws FitsException {
			short [] data = new short[ 1024 ];
			for ( int i = 0; i < 1024; i++ ) {
				// The short cast wraps channel values above 32767 to negative numbers.
				data[ i ] = ( short ) fields[ i ].getInt();
			}
			return Fits.makeHDU( new ImageData( data ) );
		}
	}

	/**
	 * This block holds 0, 4 or 12 spectra laid end to end. Any other count produces spectra
	 * without a per-DAU label.
	 */
	public static class PulseHeightSpectraData extends StructuredBitString {

		public final Spectrum[] spectra;

		public PulseHeightSpectraData( BitString target, int offset, int numberOfSpectra, String id )
		throws BitString.ReferenceError {
			super( target, offset, 16384 * numberOfSpectra, id + " Pulse-Height Spectra", numberOfSpectra );
			spectra = new Spectrum[ numberOfSpectra ];
			for ( int i = 0; i < numberOfSpectra; i++ ) {
				fields[ i ] = spectra[ i ] = new Spectrum( this, i * 1024 * 16 );
			}
			// Four spectra means one per DAU. Twelve means three PMTs for each of four DAUs,
			// ordered by DAU and then by PMT.
			if ( numberOfSpectra == 4 ) {
				spectra[ 0 ].id = "DAU 1 Spectrum";
				spectra[ 1 ].id = "DAU 2 Spectrum";
				spectra[ 2 ].id = "DAU 3 Spectrum";
				spectra[ 3 ].id = "DAU 4 Spectrum";
			}
			if ( numberOfSpectra == 12 ) {
				spectra[ 0 ].id = "DAU 1, PMT 1 Spectrum";
				spectra[ 1 ].id = "DAU 1, PMT 2 Spectrum";
				spectra[ 2 ].id = "DAU 1, PMT 3 Spectrum";
				spectra[ 3 ].id = "DAU 2, PMT 1 Spectrum";
				spectra[ 4 ].id = "DAU 2, PMT 2 Spectrum";
				spectra[ 5 ].id = "DAU 2, PMT 3 Spectrum";
				spectra[ 6 ].id = "DAU 3, PMT 1 Spectrum";
				spectra[ 7 ].id = "DAU 3, PMT 2 Spectrum";
				spectra[ 8 ].id = "DAU 3, PMT 3 Spectrum";
				spectra[ 9 ].id = "DAU 4, PMT 1 Spectrum";
				spectra[ 10 ].id = "DAU 4, PMT 2 Spectrum";
				spectra[ 11 ].id = "DAU 4, PMT 3 Spectrum";
			}
		}
	}

	/**
	 * Creates a Pulse-Height Spectrum Observation structure from collected TCP packets.
	 * 
	 * @param collector holds the collected observation data to create the
	 *  Pulse-Height Spectrum structure from.
	 * @return the Pulse-Height Spectrum structure created from the TCPs.
	 * @throws Exception if the Pulse-Height Spectrum could not be created.
	 */
	public static PulseHeightSpectrumObservation getObservation( CollectObservation collector )
	throws Exception {

		// A failed collection is parsed as a partial observation rather than being dropped.
		return new PulseHeightSpectrumObservation( collector.getObservation(), collector.isFailed(), collector.logger );
	}

	/**
	 * Handler for events that indicate that an Observation has been collected.
	 */
	private static class AddObservation implements EventHandlerInterface {

		/**
		 * This is the <code>ObservationCollector</code> that will report an 
		 * event when a complete Pulse-Height Spectrum Observation has arrived
		 * in TCPs.
		 */
		protected final ObservationCollector collector;

		/**
		 * This is the list to which the collected Pulse-Height Spectrum should
		 * be added.
		 */
		protected final List<Observation> observations;

		/**
		 * Constructs a handler for notification on the completion of the
		 * collection of an Observation.
		 * 
		 * @param observations is a list of Observations to which the collected
		 *  Observation should be added.
		 */
		public AddObservation( ObservationCollector collector, List<Observation> observations ) {
			this.observations = observations;
			this.collector = collector;
		}

		/**
		 * Callback to add a complete observation to the observation list.
		 * @param source is the event source.
		 * @throws Exception if the collected observation structure cannot be built.
		 */
		public void callback( Event source ) 
		throws Exception {
			// Each event takes the oldest collected entry, so events and entries pair up in
			// arrival order. The entry is removed before parsing, so an entry that fails to parse
			// is lost and the exception propagates out of the callback.
			observations.add( PulseHeightSpectrumObservation.getObservation( collector.remove( 0 ) ) );
		}
	}

	/**
	 * This is supporting class to provide interface to Observations for the
	 * DHPU panel main display.
	 */
	public static class PanelInterface extends Observation.PanelInterface {

		/**
		 * Constructs the panel to collect Observations for the DHPU panel.
		 * 
		 * @param dhpu is the interface to the DHPU.
		 * @param pt is packet tool providing interface to packet data. 
		 */
		public PanelInterface( DHPUUserInterface dhpu, PacketToolIf pt, Logger parentLogger ) {
			super( dhpu, pt, new String[] { "164" }, parentLogger );
			collector.completedEvent.addHandler( new AddObservation( collector, observations ) );
		}

	}

	public Fits makeFits()
	throws FitsException, BitString.ReferenceError, IOException {
		// The HDU order is: start TMONS for DAUs 1–4, the header table, one HDU per spectrum, then
		// end TMONS for DAUs 1–4.
		Fits f = new Fits();
		f.addHDU( startDau1InternalTmons.makeFitsHDU( "START_TMONS", 1 ) );
		f.addHDU( startDau2InternalTmons.makeFitsHDU( "START_TMONS", 2 ) );
		f.addHDU( startDau3InternalTmons.makeFitsHDU( "START_TMONS", 3 ) );
		f.addHDU( startDau4InternalTmons.makeFitsHDU( "START_TMONS", 4 ) );
		
		BinaryTable headerTab = new BinaryTable();
		short[] integ = { ( short ) integrationPeriod.getInt() };
		// A zero in dataProvided is written as "LED" and any other value as "HED".
		String [] plane = { dataProvided.getInt() == 0?"LED":"HED" };
		headerTab.addColumn( integ );
		headerTab.addColumn( plane );
		BinaryTableHDU headerHdu = ( BinaryTableHDU ) Fits.makeHDU( headerTab );
		headerHdu.setColumnName( 0, "integrationPeriod", "Integration period of the spectum in seconds" );
		headerHdu.setColumnName( 1, "plane", "Detector plane of the spectum" );
		headerHdu.addValue( "EXTNAME", "HEADER", "Integragion period and detector plane" );
		f.addHDU( headerHdu );
		
		for ( int i = 0; i < pulseHeightSpectraData.spectra.length; i++ ) {
			f.addHDU( pulseHeightSpectraData.spectra[ i ].makeFitsHDU( "SPECTRUM", i ) );
		}
		f.addHDU( endDau1InternalTmons.makeFitsHDU( "END_TMONS", 1 ) );
		f.addHDU( endDau2InternalTmons.makeFitsHDU( "END_TMONS", 2 ) );
		f.addHDU( endDau3InternalTmons.makeFitsHDU( "END_TMONS", 3 ) );
		f.addHDU( endDau4InternalTmons.makeFitsHDU( "END_TMONS", 4 ) );
		// Any nonzero end marker, including a gap marker, flags the file with a comment on the
		// first HDU, which is the DAU 1 start TMONS.
		if ( endDataMarker.getInt() != 0 ) {
			BasicHDU mainHdu = f.getHDU( 0 );
			mainHdu.addValue( "COMMENT", "", "Data is incomplete!!!" );
		}
		return f;
	}

}
