/*
 * Holds a software license as a JAXB-bound record, where only the annotated fields map to XML
 * elements, and derives its timing values. When no stored valid-until date exists, validUntil()
 * computes one as the earlier of now plus daysValid and the expiration time. getIssueTime() works
 * backwards from that date. toByteArray() joins selected fields into one fixed-order byte sequence
 * that leaves out the client name, signature and offline flag. The static helpers cut a version
 * string down to its major or major.minor part.
 */
package lansaren.util.license.xml;

import lansaren.util.time.GMT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="license")
@XmlType( name="license")
public class XLicense
{    	
	@XmlElement(name="serial")
	private String _serial;
	
	@XmlElement(name="clientName")
	private String _clientName;
			
	@XmlElement(name="productName")
	private String _productName;
	
	@XmlElement(name="version")
	private String _version;
	
	@XmlElement(name="expirationTime")
	private String _expirationTime;
	
	@XmlElement(name="daysValid")
	private int _daysValid;
	
	/**
	 * A null value marks an old license and makes validUntil() compute the date on each call.
	 */
	@XmlElement(name="validUntil")
	private String _validUntil;
				 
	@XmlElement(name="feature")
	private String[] _features;
	
	@XmlElement(name="fingerprint")
	private String _fingerPrintCache;	
	
	@XmlElement(name="signature")
	private String _signature;
	
	@XmlElement(name="offline")
	private boolean _offline = false;	
	
	/**
	 * The element name is spelled "procesors" and must keep that spelling to match existing XML. A
	 * null value is left out of toByteArray().
	 */
	@XmlElement(name="procesors")
	private Integer _procesors = null;
	
    //Needed to de-serialization XML
	public XLicense()
	{
	}		
	
	/**
	 * The signature is not set here; it is assigned later through setSignature, and offline stays
	 * false.
	 */
	public XLicense(String serial, String clientName, String productName, Integer procesors, String version, 
	        String expirationTime, int daysValid, String validUntil, String[] features, String fingerPrintCache)
	{	
	    _serial = serial;
	    _clientName = clientName;
	    _productName = productName;
	    
	    _procesors = procesors;
	    
	    _version = version;	    
	    _expirationTime = expirationTime;
	    _daysValid = daysValid;	    
	    _features = features;
	    _fingerPrintCache = fingerPrintCache;	    
	    _validUntil = validUntil;	    
	}	
	
	public String		getSerial ()
	{
		return _serial;
	}
	
	public String 		getClientName ()
	{
		return _clientName;
	}
	
	public String 		getProductName ()
	{
		return _productName;
	}	
	
	public String		getVersion ()
	{
		return _version;
	}
	
	public String 		getExpirationTime ()
	{
		return _expirationTime;
	}
	
	public long getExpirationTimeInMillis () {
		try {
			// A ParseException from GMT is rethrown unchecked, so callers see a RuntimeException
			// for an unparsable expiration time.
			return GMT.parseDateTime(_expirationTime).getTime();
		} catch (ParseException pe) {
			throw new RuntimeException(pe);
		}
	}
	
	public static String validUntil(int daysValid, long expirationTime){
		// Starts from the current GMT time and adds daysValid*24 hours. For example, 30 days adds
		// 720 hours, and the result is capped at expirationTime when that comes earlier.
		Calendar validUntil =  GMT.getCalendarInstance();
		validUntil.add(Calendar.HOUR, (daysValid * 24));
		long validUntilInMillis = validUntil.getTimeInMillis();
		validUntilInMillis = (validUntilInMillis < expirationTime) ? validUntilInMillis : expirationTime;	
		return GMT.formatDateTime(validUntilInMillis);
	}
	
	final public boolean isOldLicense() {
		return _validUntil == null;
	}
	
	/**
	 * For old licenses the result depends on when it is called, so two calls can return different
	 * dates.
	 */
	public String validUntil() {
		if (_validUntil == null) {
			return validUntil(_daysValid, getExpirationTimeInMillis());
		}
		
		return _validUntil;
	}	
	
	public long validUntilInMillis() {
		String validUntilAsStr = validUntil();
		try {
			return GMT.parseDateTime(validUntilAsStr).getTime();		
		} catch (ParseException e) {
			throw new IllegalArgumentException("Error while parsing expiration date '" +
					validUntilAsStr + "' in a license.");
		}
	}
	
	public long getIssueTime() {
		// Subtracts whole days in milliseconds: 30 days is 2,592,000,000 ms. For an old license
		// that is not capped, this gives roughly the current time.
		return validUntilInMillis() - 86400000L * getDaysValid(); 
	}

	public final void setExpirationTime(String expirationTime)
	{
		_expirationTime = expirationTime;
	}
	
	public int getDaysValid ()
	{
		return _daysValid;
	}
	
	public final void setDaysValid(int daysValid)
	{
		_daysValid = daysValid;
	}	

	public String[] getFeatures ()
	{
		return _features;
	}
	
	public Integer getNumberProcesors() {
	    return _procesors;
	}
	
	public String getFingerPrintCache ()
	{
		return _fingerPrintCache;
	}
	
	public String getSignature ()
	{
		return _signature;
	}	
	
	public void setSignature (String signature)
	{
		_signature = signature;
	}	
	
	public byte[] toByteArray () throws IOException
	{
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    toByteArray(outputStream);
		return outputStream.toByteArray();
	}
	
	/**
	 * Field order and encoding fix the byte layout, so reordering them changes the output. A null
	 * serial, product name, version, expiration time, features or fingerprint throws
	 * NullPointerException.
	 */
	private void toByteArray (ByteArrayOutputStream writer) throws IOException
	{		
		writer.write(_serial.getBytes("UTF-8"));
		writer.write(_productName.getBytes("UTF-8"));		
		writer.write(_version.getBytes("UTF-8"));
		writer.write(_expirationTime.getBytes("UTF-8"));
		writer.write(String.valueOf(_daysValid).getBytes("UTF-8"));		
		for (String feature: _features) 
		{
			writer.write(feature.getBytes("UTF-8"));
		}
		writer.write(_fingerPrintCache.getBytes("UTF-8"));	
		if (_validUntil != null) writer.write(_validUntil.getBytes("UTF-8"));
		// ByteArrayOutputStream.write(int) writes only the low 8 bits of the count.
		if (_procesors != null) writer.write(_procesors);
	}

	public boolean isOffline() {
		return _offline;
	}
	
	public void setOffline( boolean offline ) {
		_offline = offline;
	}

	@Override
	public String toString() {
		return "XLicense [_clientName=" + _clientName + ", _daysValid="
				+ _daysValid + ", _expirationTime=" + _expirationTime
				+ ", _features=" + Arrays.toString(_features)
				+ ", _fingerPrintCache=" + _fingerPrintCache + ", _offline="
				+ _offline + ", _productName=" + _productName + ", _serial="
				+ _serial + ", _signature=" + _signature + ", _validUntil="
				+ _validUntil + ", _version=" + _version + ", _processors="
				+ _procesors + "]";
	}
	
	public static String getMajorPart(String version) {
	    // Splits on any non-word character. For example, "2.5.1" gives "2", and underscores do not
	    // split.
	    String[] parts = version.split("\\W");
	    assert parts.length > 0;
	    return parts[0];
	}
	
	 public static String getMajorMinorPart(String version) {
	    // Matches only a single digit on each side at the start. "4.2.1" gives "4.2", but "10.2"
	    // does not match and is returned unchanged.
	    Pattern pattern = Pattern.compile("\\A\\d\\.\\d");
	    Matcher matcher  = pattern.matcher(version);
	    
	    if ( matcher.find() ) return matcher.group();
	    
	    return version;
	}	
	
}
