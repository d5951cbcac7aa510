/*
 * Format is a base for converting geospatial data between representations: its read methods return
 * null and write returns null. It holds the state subclasses share, namely a named option list,
 * external and internal projection strings, the last data and a keep-data flag, and a decimal
 * count that formatDecimal uses to round coordinates.
 */
package com.android.gsl_map_lib;

/**
   Format.java
   
   This class represents a format for converting geospatial data objects between
   different representations. The base class does nothing; derived classes implement
   the actual conversions.
*/
public class Format
{
  /**
   * Starts with an empty option list and a decimal count of -1, so formatDecimal leaves values
   * unchanged.
   */
  public Format() 
  {
    _options=new NameValueList();
    _externalProjection=null;
    _internalProjection=null;
    _data=null;
    _keepData=false;
    _decimals=-1;
  }
  
  /**
   * Stores the given list itself, so later setOption calls add to that same list.
   */
  public Format(NameValueList options)
  {
    _options=options;
    _externalProjection=null;
    _internalProjection=null;
    _data=null;
    _keepData=false;
    _decimals=-1;
  }
  
  public void destroy()
  {
  }
  
  public Object read(Object request)
  {
    return null;
  }
  
  public Object read(String request)
  {
    return null;
  }
  
  public String write(Object object)
  {
    return null;
  }
  
  public Object getData()
  {
    return _data;
    
  } //  getData

  public String getExternalProjection()
  {
    return _externalProjection;
    
  } //  getExternalProjection
  
  public boolean getKeepData()
  {
    return _keepData;
    
  } //  getKeepData

  public Object getOption(String name)
  {
    return _options.getValue(name);
    
  } //  getOption

  public int getTruncateDecimals()
  {
    return _decimals;
    
  } //  getTruncateDecimals


   
  public String getInternalProjection()
  {
      return _internalProjection;
      
  } //  getInternalProjection

   
  public void setExternalProjection(String value)
  {
      _externalProjection=value;
      
  } //  setExternalProjection
   
  public void setInternalProjection(String value)
  {
    _internalProjection=value;
    
  } //  setInternalProjection
 
  public void setKeepData(boolean value)
  {
    _keepData=value;
    
  } //  setKeepData

  public void setOption(String name, Object value)
  {
    _options.addValue(name, value);
    
  } //  setOption

  public void setTruncateDecimals(int truncationDecimals)
  {
    _decimals=truncationDecimals;
    
  } //  setTruncateDecimals
  
  /**
   * A count of 0 cuts the fraction off through an int cast. A positive count rounds half up: with
   * 2, 1.23456 gives floor(123.456+0.5)/100 = 1.23. Rounding happens only when |s| is at least
   * 0.001 and s is below 1e7. Any negative count, or a value outside that range, is returned as
   * is.
   */
  protected double formatDecimal(double s)
  {
    if(_decimals==0)
      return (double)(int)s;
    else if (_decimals>-1)
    {
      double factor=(double)Math.pow(10.0,(double)_decimals);
      
      if(Math.abs(s)>=DECIMAL_MIN &&
         s<DECIMAL_MAX)
        return((double)Math.floor(s*factor+0.5)/factor);
    } // truncation
    
    return s;
    
  } // formatDecimal
  
  final private static double DECIMAL_MIN=Math.pow(10.0,-3.0);
  final private static double DECIMAL_MAX=(double)Math.pow(10.0,7.0);

  protected NameValueList _options=new NameValueList();
  protected String _externalProjection=null;
  protected String _internalProjection=null;
  protected Object _data=null;
  protected boolean _keepData=false;
  /**
   * A count of -1 turns off rounding in formatDecimal.
   */
  protected int _decimals=-1;
} //  Format
