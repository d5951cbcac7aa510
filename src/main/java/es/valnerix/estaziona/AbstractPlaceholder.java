/*
 * Declares an empty abstract class that has no fields or methods.
 */
package es.valnerix.estaziona;

public abstract class AbstractPlaceholder {

}
