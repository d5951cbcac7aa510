/*
 * Token whose name its constructor fixes to the string m.
 */
package stub;

public class DefaultToken extends Token {

	public DefaultToken() {
		super("m");
	}
}
