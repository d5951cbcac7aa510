/*
 * Holds one layout resource id as a compile-time constant.
 */
package app.constants;

public final class Constants
{
    public static final int ActivityLayoutId = 2130968615;

    private Constants()
    { }
}
