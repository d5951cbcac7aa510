/*
 * Supplies the bike settings: rows go to the "bikes" table, the request and address key come from
 * the bikes resources, and every icon lookup, whatever its name or flag, returns the same bike
 * drawable.
 */
package es.valnerix.estaziona;

public class BikeParkingLayer extends SimpleStaticMapTip
{
	@Override
	protected int getAddressResId()
	{
		return R.string.constant_jsonBikesAddress;
	}

	@Override
	protected int getRequestConfigResId()
	{
		return R.string.config_request_bikes;
	}

	@Override
	protected String getTableName()
	{
		return "bikes";
	}

	public int getIconResIdFor(String key, boolean otherIcon)
	{
		return R.drawable.ic_bike;
	}

	@Override
	protected int getPrimaryIconResource()
	{
		return R.drawable.ic_bike;
	}

	@Override
	protected int getSecondaryIconResource()
	{
		return R.drawable.ic_bike;
	}

	@Override
	public int getIconId(String iconName)
	{

		return this.getIconResIdFor(iconName, false);
	}

	@Override
	protected Main.MapMode getMapMode()
	{
		return Main.MapMode.BIKES;
	}
}
