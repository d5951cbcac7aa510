/*
 * Named token whose matches method returns true for every argument.
 */
package stub;

public class Token {
	public String name;
	
	public Token(String name) {
		this.name = name;
	}
	
	public boolean matches(Token tk) { return true; }
}
