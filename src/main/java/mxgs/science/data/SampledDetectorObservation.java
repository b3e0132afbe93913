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
import java.util.logging.Level;
import java.util.logging.Logger;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

/**
 *  A Sampled Detector Counts Observation.
 */
public class SampledDetectorObservation extends Observation {

	/**
	 * The internal TMONS for DAU 1. 
	 */
	public final InternalTmons dau1InternalTmons;

	/**
	 * The internal TMONS for DAU 2. 
	 */
	public final InternalTmons dau2InternalTmons;

	/**
	 * The internal TMONS for DAU 3. 
	 */
	public final InternalTmons dau3InternalTmons;

	/**
	 * The internal TMONS for DAU 4. 
	 */
	public final InternalTmons dau4InternalTmons;

	public final Counts counts;

	/**
	 * Contains a Data End Marker (0) when the DHPU has provided a valid complete Observation.
	 * Contains a Data Gap Marker (-1) when the DHPU has provided an incomplete Observation.
	 */
	public final ReferredBitString endDataMarker;

	/**
	 * Constructs a sampled detector counts observation from a byte array containing 
	 * one MXGS sampled detector counts observation.
	 * 
	 * @param observation is a byte array containing one sampled detector counts observation.
	 * @param logger is a logger to report errors during parsing of the data.
	 * @throws BitString.Error if the creation of a sampled diector counts observation
	 *  results in out of bounds reference.
	 */
	public SampledDetectorObservation( byte[] observation, boolean isPartial, Logger logger ) 
	throws BitString.Error {

		// There are six fields: four TMONS, the variable-length counts block and the end marker.
		super( observation, "Sampled Detector Counts Observation", 6, isPartial, logger );

		// The observation starts directly with the four 64-bit TMONS blocks, so the counts begin
		// at bit 256.
		fields[ 0 ] = dau1InternalTmons = new InternalTmons( this, 0, "DAU 1" );
		fields[ 1 ] = dau2InternalTmons = new InternalTmons( this, 64, "DAU 2" );
		fields[ 2 ] = dau3InternalTmons = new InternalTmons( this, 128, "DAU 3" );
		fields[ 3 ] = dau4InternalTmons = new InternalTmons( this, 192, "DAU 4" );

		int numberOfTcps = 0;
		logger.log( Level.FINE, "Observation length: {0}", length() / 8 );
		// This first pass only measures how many TCPs are present; Counts does the parsing. The
		// loop stops when 32 bits or fewer remain, which is the space of the trailing marker.
		for ( int i = 256; i < length() - 32; ) {
			// A word of all ones where a TCP would begin is a gap marker. TCPs after it are not
			// counted, and the end marker is read at that position.
			if ( get( i, 32 ) == 0xffffffff ) {
				logger.log( Level.FINE, "Observation incomplete" );
				break;
			}
			// Skip the TCP header up to the number of counts, then the counts and the count field
			i += 64 * 3;
			// Each count takes 64 bits. A TCP with 10 counts spans 192 + 640 + 32 = 864 bits,
			// which equals 224 + 10 * 64 as laid out in CountsPerTcp.
			i += get( i, 32 ) * 64;
			i += 32;
			numberOfTcps++;
		}
		fields[ 4 ] = counts = new Counts( this, 256, numberOfTcps, logger );
		// With no TCPs, the time fields are left as the superclass set them. Otherwise the
		// observation takes them from the first TCP.
		if ( numberOfTcps > 0 ) {
			timeLatestTcp = counts.tcp[ 0 ].timeLatestTcp;
			observationTime = counts.tcp[ 0 ].observationTime;
		}

		// The marker starts right after the last parsed TCP, because Counts.length() reports the
		// measured size rather than the remainder of the target.
		fields[ 5 ] = endDataMarker = 
			new ReferredBitString( this, 256 + counts.length(), 32 );
	}

	/**
	 * The block holds numberOfCounts entries of 64 bits each. Each EventData covers only the last
	 * 48 bits of its entry; the first 16 bits are not referenced.
	 */
	public static class DetectorCounts extends StructuredBitString {
		public final EventData[] sampledDetectorCounts;

		public DetectorCounts( BitString target, int offset, int numberOfCounts )
		throws BitString.ReferenceError {
			super( target, offset, numberOfCounts * 64, "Detector Counts", numberOfCounts );
			sampledDetectorCounts = new EventData[ numberOfCounts ];
			for ( int i = 0; i < numberOfCounts; i++ ) {
				fields[ i ] = sampledDetectorCounts[ i ] = new EventData(
						new ReferredBitString( this, 16 + i * 64, 48 ) );
			}
		}
	}

	/**
	 * The block size is only known after each TCP has been parsed. The superclass is therefore
	 * given every bit from offset to the end of the target, and length() reports the measured sum.
	 */
	public static class Counts extends StructuredBitString
	{
		public final CountsPerTcp[] tcp;
		
		/**
		 * Field initializers run after the superclass constructor, so this holds the full
		 * remaining span until the loop stores the measured size.
		 */
		private int actualLength = super.length();
		
		public Counts( BitString target, int offset, int numberOfTcps, Logger logger )
		throws BitString.ReferenceError {
			
			super( target, offset, target.length() - offset, "Counts", numberOfTcps );
			
			tcp = new CountsPerTcp[ numberOfTcps ];
			
			int nextOffset = 0;
			// TCPs lie back to back, so each offset is the sum of the lengths before it.
			for ( int i = 0; i < numberOfTcps; i++ ) {
				fields[ i ] = tcp[ i ] = new CountsPerTcp( this, nextOffset, i, logger );
				nextOffset += tcp[ i ].length();
			}
			actualLength = nextOffset;
		}
		
		public int length() {
			return actualLength;
		}
	}
	
	/**
	 * Like Counts, this spans the rest of the target until the count field has been read. After
	 * that, length() reports 224 plus 64 bits per count.
	 */
	public static final class CountsPerTcp extends StructuredBitString
	{
		
		private int actualLength = super.length();

		/** The TIME LATEST TCP for this TCP. 
		 */
		public final TimeTcp timeLatestTcp;

		/** The OBSERVATION TIME for this TCP. 
		 */
		public final ObservationTime observationTime;

		public final ReferredBitString dpuCounterPreReset;
		
		public final DataReductionFactors dauDataReductionFactors;

		public final ReferredBitString numberOfSampledDetectorCounts;

		public final DetectorCounts detectorCounts;

		/**
		 * @param target is the BitString referred to.
		 * @param offset is the offset of this structure within the target.
		 * @param tcp is the index of this TCP within the observation.
		 * @param logger is a logger to report parsing details.
		 * @throws ReferenceError if the target length is insufficient.
		 */
		public CountsPerTcp( 
				BitString target, int offset, int tcp, Logger logger ) 
			throws ReferenceError 
		{
			// The header layout in bits is: time at 0, observation time at 64, DPU counter at 128,
			// reduction factors at 160 (16 bits), count field at 192, and counts from 224.
			super( target, offset, target.length() - offset, "TCP#" + tcp, 6 );
			fields[ 0 ] = timeLatestTcp = new TimeTcp( this, 0, "Time Latest TCP" );
			fields[ 1 ] = observationTime = new ObservationTime( this, 64 );
			fields[ 2 ] = dpuCounterPreReset = new StructuredBitString( this, 128, 32, "DPU Counter pre-reset" );
			fields[ 3 ] = dauDataReductionFactors = new DataReductionFactors( this, 160 );
			fields[ 4 ] = numberOfSampledDetectorCounts = new StructuredBitString( 
				this, 192, 32, "Number of Sampled Detector Counts"  );
			// The count must be read before DetectorCounts is built, because it sets that block's
			// size.
			int numberOfCounts = this.numberOfSampledDetectorCounts.getInt();
			logger.log( Level.FINE, "Number of Counts {0}", numberOfCounts );
			fields[ 5 ] = detectorCounts = new DetectorCounts( this, 224, numberOfCounts );
			actualLength = 224 + detectorCounts.length();
		}
		public int length() {
			return actualLength;
		}
	}

	/**
	 * This holds two 8-bit factors: the sampling ratio in bits 0–7 and the grey mode in bits 8–15.
	 */
	public static class DataReductionFactors extends StructuredBitString
	{
		public final ReferredBitString samplingRatio;
		public final ReferredBitString greyMode;

		public DataReductionFactors( BitString target, int offset ) throws ReferenceError
		{
			super( target, offset, 16, "Data reduction Factors", 2 );
			fields[ 0 ] = samplingRatio = new ReferredBitString( this, 0, 8 );
			fields[ 1 ] = greyMode = new ReferredBitString( this, 8, 8 );
		}
	}

	/**
	 * Creates a sampled detector counts observation structure from collected TCP packets.
	 * 
	 * @param collector holds the collected data of the sampled detector counts
	 *  observation for the observation structure.
	 * @return the sampled detector counts observation structure built from the data in the TCP packets.
	 * @throws Exception if any error occurs in assembling the observation.
	 */
	public static SampledDetectorObservation getObservation( CollectObservation collector )
	throws Exception {

		return new SampledDetectorObservation( collector.getObservation(), collector.isFailed(), collector.logger );
	}

	/**
	 * Handler for events that indicate that an Observation has been collected.
	 */
	private static class AddObservation implements EventHandlerInterface {

		/**
		 * This is the <code>ObservationCollector</code> that will report an 
		 * event when a complete Sampled Detector Counts Observation has arrived
		 * in TCPs.
		 */
		protected final ObservationCollector collector;

		/**
		 * This is the list to which the collected Sampled Detector Counts should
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
		 * 
		 * @param source is the ObservationCollector that generated the event
		 *  when a complete observation was collected.
		 * @throws Exception if the collected observation structure cannot
		 *  be built.
		 */
		public void callback( Event source ) 
		throws Exception {
			observations.add( SampledDetectorObservation.getObservation( collector.remove( 0 ) ) );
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
		 * @param pt is packet tool interface to TLM packet data. 
		 */
		public PanelInterface( DHPUUserInterface dhpu, PacketToolIf pt, Logger parentLogger ) {
			super( dhpu, pt, new String[] { "166" }, parentLogger );
			collector.completedEvent.addHandler( new AddObservation( collector, observations ) );
		}

	}

	public Fits makeFits()
	throws FitsException, BitString.ReferenceError, IOException {
		Fits f = new Fits();
		// Each TCP adds three HDUs after the four TMONS HDUs: a header, CZT counts and BGO counts.
		// All three carry EXTVER set to the TCP index.
		f.addHDU( dau1InternalTmons.makeFitsHDU( "TMONS", 1 ) );
		f.addHDU( dau2InternalTmons.makeFitsHDU( "TMONS", 2 ) );
		f.addHDU( dau3InternalTmons.makeFitsHDU( "TMONS", 3 ) );
		f.addHDU( dau4InternalTmons.makeFitsHDU( "TMONS", 4 ) );
		for ( int i = 0; i < counts.fields.length; i++ ) {
			CountsPerTcp tcpData = counts.tcp[ i ];
			BinaryTable headerTab = new BinaryTable();
			int[] tcpDhpu = { tcpData.observationTime.tcpCountFromDhpu.getInt() };
			int[] tcpDpu = { tcpData.observationTime.tcpCountFromInternalDpu.getInt() };
			int[] dpuCounter = { tcpData.dpuCounterPreReset.getInt() }; 
			byte[] samplingRatio = { ( byte ) tcpData.dauDataReductionFactors.samplingRatio.getInt() };
			byte[] dataReduction = { ( byte ) tcpData.dauDataReductionFactors.greyMode.getInt() };
			headerTab.addColumn( tcpDhpu );
			headerTab.addColumn( tcpDpu );
			headerTab.addColumn( dpuCounter );
			headerTab.addColumn( samplingRatio );
			headerTab.addColumn( dataReduction );
			BinaryTableHDU headerHdu = ( BinaryTableHDU ) Fits.makeHDU( headerTab );
			headerHdu.setColumnName( 0, "tcpDhpu", "TCP Count from DHPU" );
			headerHdu.setColumnName( 1, "tcpDpu", "TCP Count from internal DPU" );
			headerHdu.setColumnName( 2, "dpuCounter", "DPU counter pre-reset" );
			headerHdu.setColumnName( 3, "samplingRatio", "DPU Counts sampling ratio" );
			headerHdu.setColumnName( 4, "Q", "Grey-mode data reduction factor" );
			headerHdu.addValue( "EXTNAME", "TCP_HDR", "Observation header for one TCP" );
			headerHdu.addValue( "EXTVER", i, tcpData.id );
			headerHdu.addValue( "DATE-OBS", 
					tcpData.timeLatestTcp.toFitsDate(), tcpData.timeLatestTcp.toString() );
			f.addHDU( headerHdu );
			// This is the same field value that sized detectorCounts, so every index below refers
			// to a parsed count.
			int nrCounts = tcpData.numberOfSampledDetectorCounts.getInt();
			int cztCount = 0, bgoCount = 0;
			// This first pass only sizes the arrays. Zero flag bits mark a CZT count, and any
			// other value marks a BGO count.
			for ( int countNr = 0; countNr < nrCounts; countNr++ ) {
				EventData d = tcpData.detectorCounts.sampledDetectorCounts[ countNr ];
				if ( d.flagBits.getInt() == 0 )
					cztCount++;
				else
					bgoCount++;
			}
			byte[] cztAddress = new byte[ cztCount ];
			byte[] channel = new byte[ cztCount ];
			short[] cztPulseHeight = new short[ cztCount ];
			byte[] multiHit = new byte[ cztCount ];
			int[] cztTimeStamp = new int[ cztCount ];
			byte[] bgoAddress = new byte[ bgoCount ];
			boolean[] ovf = new boolean[ bgoCount ];
			boolean[] fast = new boolean[ bgoCount ];
			boolean[] valley = new boolean[ bgoCount ];
			byte[] fastTimeStamp = new byte[ bgoCount ];
			short[] bgoPulseHeight = new short[ bgoCount ];
			short[] duration = new short[ bgoCount ];
			int[] bgoTimeStamp = new int[ bgoCount ];
			// The counters are reset so the second pass can use them as write indexes into the
			// sized arrays.
			cztCount = 0; bgoCount = 0;
			for ( int countNr = 0; countNr < nrCounts; countNr++ ) {
				EventData d = tcpData.detectorCounts.sampledDetectorCounts[ countNr ];
				if ( d.flagBits.getInt() == 0 ) {
					cztAddress[ cztCount ] = ( byte ) d.address.getInt();
					channel[ cztCount ] = ( byte ) d.channel.getInt();
					cztPulseHeight[ cztCount ] = ( short ) d.pulseHeight.getInt();
					multiHit[ cztCount ] = ( byte ) d.multiHit.getInt();
					cztTimeStamp[ cztCount ] = d.timeStamp.getInt();
					cztCount++;
				} else {
					bgoAddress[ bgoCount ] = ( byte ) d.address.getInt();
					// Each BGO flag is a single bit, read as its bit 0.
					ovf[ bgoCount ] = d.ovf.getBit( 0 );
					fast[ bgoCount ] = d.fast.getBit( 0 );
					valley[ bgoCount ] = d.valley.getBit( 0 );
					fastTimeStamp[ bgoCount ] = ( byte ) d.fastTimeStamp.getInt();
					duration[ bgoCount ] = ( short ) d.duration.getInt();
					bgoPulseHeight[ bgoCount ] = ( short ) d.pulseHeight.getInt();
					bgoTimeStamp[ bgoCount ] = d.timeStamp.getInt();
					bgoCount++;
				}
			}
			BinaryTable cztTab = new BinaryTable();
			cztTab.addColumn( cztAddress );
			cztTab.addColumn( channel );
			cztTab.addColumn( cztPulseHeight );
			cztTab.addColumn( multiHit );
			cztTab.addColumn( cztTimeStamp );
			BinaryTableHDU cztHdu = ( BinaryTableHDU ) Fits.makeHDU( cztTab );
			cztHdu.setColumnName( 0, "address", "7 bit address" );
			cztHdu.setColumnName( 1, "channel", "CZT channel number" );
			cztHdu.setColumnName( 2, "pulseHeight", "Pulse-Height" );
			cztHdu.setColumnName( 3, "multiHit", "Multi-Hit" );
			cztHdu.setColumnName( 4, "timeStamp", "Time-Stamp" );
			cztHdu.addValue( "EXTNAME", "CZT_COUNTS", "Counts from CZT" );
			cztHdu.addValue( "EXTVER", i, tcpData.id );
			f.addHDU( cztHdu );
			BinaryTable bgoTab = new BinaryTable();
			bgoTab.addColumn( bgoAddress );
			bgoTab.addColumn( ovf );
			bgoTab.addColumn( fast );
			bgoTab.addColumn( valley );
			bgoTab.addColumn( fastTimeStamp );
			bgoTab.addColumn( bgoPulseHeight );
			bgoTab.addColumn( duration );
			bgoTab.addColumn( bgoTimeStamp );
			BinaryTableHDU bgoHdu = ( BinaryTableHDU ) Fits.makeHDU( bgoTab );
			bgoHdu.setColumnName( 0, "address", "4 bit address" );
			bgoHdu.setColumnName( 1, "OVF", "Overflow flag" );
			bgoHdu.setColumnName( 2, "fast", "Fast flag" );
			bgoHdu.setColumnName( 3, "valley", "Valley flag" );
			bgoHdu.setColumnName( 4, "fastTimeStamp", "Fast Time Stamp; only relevant when OVF is false" );
			bgoHdu.setColumnName( 5, "pulseHeight", "Pulse Height" );
			bgoHdu.setColumnName( 6, "duration", "Overflow Duration; only relevant when OVF is true" );
			bgoHdu.setColumnName( 7, "timeStamp", "Time-Stamp" );
			bgoHdu.addValue( "EXTNAME", "BGO_COUNTS", "Counts from BGO" );
			bgoHdu.addValue( "EXTVER", i, tcpData.id );
			f.addHDU( bgoHdu );
		}
		// Any nonzero end marker flags the file with a comment on the first HDU, which is the DAU
		// 1 TMONS.
		if ( endDataMarker.getInt() != 0 ) {
			BasicHDU mainHdu = f.getHDU( 0 );
			mainHdu.addValue( "COMMENT", "", "Data is incomplete!!!" );
		}
		return f;
	}

}
