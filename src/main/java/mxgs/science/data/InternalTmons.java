package mxgs.science.data;

import common.bitstring.BitString;
import common.bitstring.ReferredBitString;
import common.bitstring.StructuredBitString;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

/**
 * BitString structure for internal temperature monitoring data, a.k.a. TMONS.
 */
public class InternalTmons extends StructuredBitString {

	/**
	 * The CZT pod channel 1 temperature monitor value. 
	 */
	public final ReferredBitString channel1;

	/**
	 * The CZT pod channel 2 temperature monitor value. 
	 */
	public final ReferredBitString channel2;

	/**
	 * The CZT pod channel 3 temperature monitor value. 
	 */
	public final ReferredBitString channel3;

	/**
	 * The CZT pod reference temperature monitor value. 
	 */
	public final ReferredBitString reference;

	/**
	 * Constructs the structure for TMONs. 
	 * 
	 * @param target is the BitString referred to.
	 * @param offset is the offset of this structure within the target.
	 * @param id is an identifier associated with this structure like "End Internal TMONs".
	 * @throws BitString.ReferenceError if the BitString target length is insufficient. 
	 */
	public InternalTmons( BitString target, int offset, String id )
	throws BitString.ReferenceError {
		
		// The structure is always 64 bits wide. A caller placing several TMON blocks one after
		// another steps 64 bits per block.
		super( target, offset, 64, id + " Internal TMONs", 4 );
		
		// Offsets are relative to this structure. The channels occupy bits 0–15, 16–31 and 32–47,
		// and the reference occupies bits 48–63.
		fields[ 0 ] = channel1 = new StructuredBitString( this, 0, 16, "Channel 1" );
		fields[ 1 ] = channel2 = new StructuredBitString( this, 16, 16, "Channel 2" );
		fields[ 2 ] = channel3 = new StructuredBitString( this, 32, 16, "Channel 3" );
		fields[ 3 ] = reference = new StructuredBitString( this, 48, 16, "Reference" );
		
	}

	/**
	 * Contructs a FITS HDU for TMON data.
	 * 
	 * @return the HDU for the TMON data.
	 * @throws FitsException if the HDU cannot be constructed.
	 */
	public BasicHDU makeFitsHDU() 
	throws FitsException {
		
		// The short cast keeps all 16 bits, so readings above 32767 appear negative in the FITS
		// column; for example, 0xFFFF becomes -1.
		short[] readings = new short[ 4 ];
		readings[ 0 ] = ( short ) channel1.getInt();
		readings[ 1 ] = ( short ) channel2.getInt();
		readings[ 2 ] = ( short ) channel3.getInt();
		readings[ 3 ] = ( short ) reference.getInt();
		
		BinaryTable btab = new BinaryTable();
		// The column holds the readings in the order channel 1, 2, 3, reference, matching the
		// column comment below.
		btab.addColumn( readings );
		BinaryTableHDU result = ( BinaryTableHDU ) Fits.makeHDU( btab );
		result.setColumnName( 0, "channel", "1, 2, 3, reference" );
		return result;
	}
}
