/*
 * Supplies SimpleStaticMapTip with the request, table name, address key and map mode for the
 * handicapped layer; every icon lookup returns the same drawable, so all its features look alike.
 */
package es.valnerix.estaziona;

public class HandicappedLayer extends SimpleStaticMapTip {
    @Override
    protected int getRequestConfigResId() {
        return R.string.config_request_handicapped;
    }

    @Override
    protected String getTableName() {
        return "handicapped";
    }

    @Override
    protected int getAddressResId() {
        return R.string.constant_jsonHandicappedAddress;
    }

    @Override
    protected int getPrimaryIconResource() {
        return R.drawable.ic_handicapped;
    }

    @Override
    protected int getSecondaryIconResource() {
        return R.drawable.ic_handicapped;
    }

    /**
     * The key and the light flag are ignored.
     */
    public int getIconResource(final String key, final boolean light) {
        return R.drawable.ic_handicapped;
    }

    @Override
    public int getIconId(String key) {
        return getIconResource(key, false);
    }

    @Override
    protected Main.MapMode getMapMode() {
        return Main.MapMode.HANDICAPPED;
    }
}
