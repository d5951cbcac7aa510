package com.android.gsl_map_lib;

/**
 * an object that contains a reference for a media style definition used by the layers. 
 *
 */
public class Style {
	/**
	 * the identifier of this style
	 */
	private String _name;
	/**
	 * the name of this style
	 */
	private String _title;
	
	/**
	 *  create an instance with the default values
	 */
	public Style(){
		// The no-argument style is named "default" with the title "Default".
		_name = "default";
		_title = "Default";
	}
	
	/**
	 *  create an instance with the identifier and name infos
	 *  	
	 *  @param n the identifier of this style
	 **/
	public Style(String n){
		_name = n;
		// With only an identifier given, the title reuses it.
		_title = n;
	}
	
	/**
	 *  create an instance with the identifier and name infos
	 *  	
	 *  @param n the identifier of this style
	 *  @param t the name of this style
	 **/

	public Style(String n, String t){
		_name = n;
		_title = t;
	}	
	
	/**
	 * the identifier of this style
	 * 
	 * @return the identifier of this style
	 */
	public String getName(){
		return _name;
	}
	/**
	 * the name of this style
	 * 
	 * @return the name of this style
	 */
	public String getTitle(){
		return _title;
	}
	
	/**
	 * set the identifier for this style
	 * 
	 * @param v the identifier for this style
	 */
	public void setName(String v){
		_name = v;
	}
	/**
	 * set the name of this style
	 * 
	 * @param v the name of this style
	 */
	public void setTitle(String v){
		_title = v;
	}
	
	
}
