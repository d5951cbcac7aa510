package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.tile.ImageTile;

import java.util.ArrayList;

/**
 * Capa de visualización de una imagen sobre una extensión.
 */
public class Image extends Layer {

    protected Bitmap image = null;
    protected Extent extent = null;
    protected Integer sizeH = null;
    protected Integer sizeW = null;
    protected ImageTile tile = null;
    protected Double aspectRatio = null;
    protected int currentZoomLevel = 0;
    /**
     * Recurso de la imagen asignado (si se asigna uno, se carga al asociar el mapa)
     */
    private Integer imageResourceId = null;
    /**
     * Contiene la lista de resoluciones para cada nivel de zoom
     */
    private ArrayList<Double> _resolutionList = null;
    /**
     * Número máximo de niveles de zoom
     */
    private Integer maxZoomLevels = null;
    /**
     * Nivel de zoom relativo para el cual la resolución es igual a maxResolution
     */
    private Integer relativeZoomLvelForMaxResolution = null;


    /**
     * Constructor simple
     */
    public Image() {
        init(null, null, null);
    }

    /**
     * Constructor por defecto de una capa de imagen
     *
     * @param name     Nombre único de la capa
     * @param img      Imagen que se debe mostrar
     * @param extent   Extensión que tendrá la imagen
     * @param distSizeW Ancho de la imagen que se desea
     * @param distSizeH Altura de la imagen que se desea
     */
    public Image(String name, Bitmap img, Extent extent,
                 int distSizeW, int distSizeH) {
        super(name);
        this.init(extent, distSizeW, distSizeH);
        this.setImageBitmap(img);
    }

    /**
     * Constructor simple con nombre
     *
     * @param name Nombre único de la capa
     */
    public Image(String name) {
        super(name);
        this.init(null, null, null);
    }

    /**
     * Constructor por defecto de una capa de imagen
     *
     * @param name     Nombre único de la capa
     * @param resId    Id del recurso
     * @param extent   Extensión que tendrá la imagen
     * @param distSizeW Ancho de la imagen que se desea
     * @param distSizeH Altura de la imagen que se desea
     */
    public Image(String name, int resId, Extent extent,
                 int distSizeW, int distSizeH) {
        super(name);
        this.init(extent, distSizeW, distSizeH);
        // The resource is not decoded yet, because there is no map context at this point. setMap
        // loads it.
        this.imageResourceId = resId;
    }

    /**
     * Clon básico
     *
     * @return Nuevo objeto
     */
    @Override
    public Image clone() {
        Image toRet = new Image(new String(this._name));
        toRet.init(this.extent != null ? this.extent.clone() : null, this.sizeW, this.sizeH);
        toRet.imageResourceId = this.imageResourceId;
        if (this.image != null) {
            toRet.setImageBitmap(this.image.copy(this.image.getConfig(), true));
        }
        toRet._maxExtent = this._maxExtent != null ? this._maxExtent.clone() : null;
        return toRet;
    }

    @Override
    public void draw(Canvas canvas, int x, int y) {
        super.draw(canvas, x, y);
        if ((this._visibility) && (this.inRange)) {
            if (tile != null) {
                tile.draw(canvas, x, y);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, int x, int y, Matrix matrix) {
        super.draw(canvas, x, y);
        if ((this._visibility) && (this.inRange)) {
            if (tile != null) {
                tile.draw(canvas, x, y, matrix);
            }
        }
    }

    /**
     * Genera la lista de resoluciones para cada nivel de zoom
     */
    private void _generateResList(double _maxResolution, int relativeZoomLevel) {
        if (this._resolutionList == null) {
            this._resolutionList = new ArrayList<Double>();
        }
        this._resolutionList.clear();

        // Factor de reducción de las dimensiones de la imagen (x2)
        double divisionFactor = 2;

        // Primero escalamos para la resolución conocida real
        double currentResolution = _maxResolution * Math.pow(2, relativeZoomLevel);
        // The list has exactly maxZoomLevels entries. A zero or negative count leaves it empty,
        // which is why setZoomLevels only calls this when the count is not 0.
        for (int i = 0; i < maxZoomLevels; i++) {
            _resolutionList.add(currentResolution);
            currentResolution = currentResolution / divisionFactor;
        }
    }

    /**
     * Establece la extensión de la imágen
     *
     * @param extent Extensión de la imagen
     */
    public void setImageExtent(Extent extent) {
        this.setImageExtent(extent, false);
    }

    /**
     * Establece el nivel de zoom para el cual la resolución será igual a maxResolution.
     * El valor puede ser negativo
     *
     * @param zl     Nivel de zoom
     */
    public void setRelativeZoomLevelForMaxResolution(Integer zl) {
        relativeZoomLvelForMaxResolution = zl;
    }

    /**
     * Devuelve el nivel de zoom para el cual la resolución es igual a maxResolution
     *
     * @return Nivel de zoom relativo
     */
    public Integer getRelativeZoomLevelForMaxResolution() {
        return relativeZoomLvelForMaxResolution;
    }

    /**
     * Establece la extensión de la imágen
     *
     * @param extent Extensión de la imagen
     * @param forced Si es verdadero, fuerza el cálculo
     */
    public void setImageExtent(Extent extent, boolean forced) {
        // This compares references, so passing the same Extent object after changing it does
        // nothing unless forced is true.
        if ((this.extent != extent) || (forced)) {
            this.extent = extent;
            this.calculateAspectRatio();
            if ((maxZoomLevels != null) && (maxZoomLevels != 0)) {
                this.setZoomLevels(maxZoomLevels);
            }
        }
    }

    /**
     * Establece un nuevo recurso para surtir la imagen. Sobreescribe los
     * datos de ancho y alto.
     *
     * @param newRes Id del recurso
     */
    public void setImageResource(int newRes) {
        this.setImageResource(newRes, null);
    }

    /**
     * Establece un nuevo recurso para surtir la imagen. Sobreescribe los
     * datos de ancho y alto.
     *
     * @param newRes Id del recurso
     * @param options Opciones de generación de bitmap para la optimización de la memoria
     */
    public void setImageResource(int newRes, BitmapFactory.Options options) {
        if (options == null) {
            // Without a map or a context the resource id is not stored and the image is left as it
            // was.
            if ((getMap() != null) && (getMap().getContext() != null)) {
                if (imageResourceId == null || imageResourceId != newRes) {
                    imageResourceId = newRes;
                }
                Bitmap b = BitmapFactory.decodeResource(getMap().getContext().getResources(), newRes);
                setImageBitmap(b);
            } else {
                Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
            }
        } else {
            if ((getMap() != null) && (getMap().getContext() != null)) {
                if (imageResourceId == null || imageResourceId != newRes) {
                    imageResourceId = newRes;
                }
                Bitmap b = BitmapFactory.decodeResource(getMap().getContext().getResources(), newRes, options);
                setImageBitmap(b);
            } else {
                Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
            }
        }
    }

    /**
     * Cambia la proyección de la extensión de la imagen y fuerza un nuevo renderizado
     *
     * @param proj Nueva proyección
     */
    @Override
    public void changeProjection(String proj) {
        if (extent != null) {
            extent.changeProjection(proj);
            // The extent object is the same instance after reprojection, so the recalculation must
            // be forced.
            this.setImageExtent(extent, true);
        }
        super.changeProjection(proj);
        // Forzamos a render nuevo
        currentZoomLevel = -1;
    }

    /**
     * Inicializa los atributos de la capa
     *
     * @param extent   Extensión
     * @param distSizeW Ancho
     * @param distSizeH Altura
     */
    public void init(Extent extent, Integer distSizeW, Integer distSizeH) {
        this.setType("Image");
        // Image layers always start as base layers.
        this.setIsBaseLayer(true);
        if (extent != null) {
            this.extent = extent;
        }
        if (distSizeH != null) {
            this.sizeH = distSizeH;
        }
        if (distSizeW != null) {
            this.sizeW = distSizeW;
        }
        this.calculateAspectRatio();
    }

    /**
     * Libera los recursos antes de eliminar la capa
     */
    @Override
    public void onBeforeRemove() {
        super.onBeforeRemove();
        extent = null;
        if (tile != null) {
            tile.destroyTile();
            tile = null;
        }
        // The bitmap is recycled, so it must not be shared with a layer that is still in use.
        if (image != null) {
            image.recycle();
        }
        image = null;
        imageResourceId = null;
        aspectRatio = null;
        sizeH = null;
        sizeW = null;
        if (_resolutionList != null) {
            _resolutionList.clear();
            _resolutionList = null;
        }
        maxZoomLevels = null;
    }

    /**
     * Refresca la imagen
     */
    @Override
    public void refresh() {
        // Si tenemos extensión y tamaño... realizamos todas las comprobaciones
        if ((extent != null) && (sizeH != null) && (sizeW != null)) {
            if (_map != null) {
                // Miramos si tenemos que calcular el tile nuevamente
                Pixel pixel = null;
                boolean calculateTile = (tile == null) ? true : false;

                int newZoomLevel = getMap().getZoomLvl();
                // Si ha cambiado el nivel de zoom o no hay tile, lo calculamos
                if ((currentZoomLevel != newZoomLevel) || (calculateTile)) {
                    // This resizes the image to the extent's pixel size at the current map
                    // resolution, so it must run before the tile is created or resized.
                    setTileSize();
                    // Hay que recalcular el tamaño del tile
                    Coordinates coord = new Coordinates(extent.getMinX(), extent.getMaxY(), extent.getProjection());
                    pixel = _map.getPixelFromCoord(coord);
                    if (calculateTile) {
                        tile = new ImageTile(sizeW, sizeH, pixel, this);
                        // The bitmap is attached only when the tile has none yet, so an existing
                        // graphic is kept.
                        if ((image != null) && (tile.getGraphicObject() == null)) {
                            tile.setGraphicObject(image);
                            // Each tile receives its own copy of the pixel, so later map
                            // calculations do not move it.
                            tile.setPixel(pixel.clone());
                        }
                    } else {
                        if ((image != null) && (tile.getGraphicObject() == null)) {
                            tile.setGraphicObject(image);
                        }
                        tile.setPixel(pixel.clone());
                        tile.setSize(sizeW, sizeH);
                    }
                    currentZoomLevel = newZoomLevel;
                } else {
                    // Solo actualizamos la posición del tile
                    if ((image != null) && (tile.getGraphicObject() == null)) {
                        tile.setGraphicObject(image);
                    }
                    Coordinates coord = new Coordinates(extent.getMinX(), extent.getMaxY(), extent.getProjection());
                    pixel = _map.getPixelFromCoord(coord);
                    tile.setPixel(pixel.clone());
                }
            }
        }
    }

    /**
     * Establece la imagen con las dimensiones por defecto
     *
     * @param img Imagen a establecer
     */
    public void setImageBitmap(Bitmap img) {
        image = img;
        // Quitamos el tile
        if (tile != null) {
            tile.destroyTile();
            tile = null;
        }

        // The layer's size is taken from the bitmap, which replaces any width and height passed to
        // the constructor.
        setImageSize(image.getWidth(), image.getHeight());
        refresh();
    }

    /**
     * Establece las dimensiones de la imagen, pero no cambia la referencia al objeto
     *
     * @param newWidth  Nuevo ancho
     * @param newHeight Nuevo alto
     */
    public void setImageSize(int newWidth, int newHeight) {
        // Primero cambiamos el tile size y luego recalculamos todo
        boolean needToUpdate = false;

        // A null size counts as a change, so the first call always recomputes the aspect ratio and
        // the zoom levels.
        if ((sizeH == null) || ((sizeH != null) && (sizeH != newHeight))) {
            sizeH = newHeight;
            needToUpdate = true;
        }
        if ((sizeW == null) || ((sizeW != null) && (sizeW != newWidth))) {
            sizeW = newWidth;
            needToUpdate = true;
        }
        if (needToUpdate) {
            calculateAspectRatio();
            if ((maxZoomLevels != null) && (maxZoomLevels != 0)) {
                setZoomLevels(maxZoomLevels);
            }
        }
        // The tile is resized even when the size is unchanged, so it always matches sizeW and
        // sizeH.
        if (tile != null) {
            // Forzamos cambio de tamaño en el tile
            tile.setSize(sizeW, sizeH);
        }
    }

    /**
     * Calcula los datos necesarios para ajustar la imagen
     */
    private void calculateAspectRatio() {
        if ((extent == null) || (sizeH == null) || (sizeW == null) ||
                (sizeH == 0) || (sizeW == 0)) {
            return;
        }

        // Averiguamos el aspect ratio de la extensión y la imágen
        double extentAspectRatio = (extent.getHeight() / sizeH) /
                (extent.getWidth() / sizeW);
        aspectRatio = extentAspectRatio;

        // Obtenemos la maxResolution basada en la extensión y el ancho
        maxResolution = aspectRatio * extent.getWidth() / sizeW;
    }

    /**
     * Obtiene las resoluciones disponibles para los distintos niveles
     *
     * @return Array con las resoluciones. Si es NULL, no se han calculado.
     */
    public ArrayList<Double> getResolutionList() {
        return _resolutionList;
    }

    /**
     * Establece el número de niveles de zoom disponibles para la lista.
     * Si se pone a 0 el layer será visible a cualquier nivel de zoom.
     *
     * @param levels Número de niveles que tiene la imagen
     */
    public void setZoomLevels(int levels) {
        maxZoomLevels = levels;
        if (maxZoomLevels != 0) {
            // Until an extent and non-zero size have produced maxResolution, the level count is
            // only stored. setImageExtent, setImageSize and setMap apply it later.
            if (maxResolution != null) {
                // Generamos la lista y la establecemos
                _generateResList(maxResolution,
                        (relativeZoomLvelForMaxResolution != null) ? relativeZoomLvelForMaxResolution : 0);
                // The last entry is the finest resolution, because the list descends. It becomes
                // the layer's minimum resolution.
                setMinResolution(_resolutionList.get(_resolutionList.size() - 1));
                alwaysInRange = true;
                // The map's resolution table is replaced only when this layer is the map's base
                // layer, matched by name.
                if ((getMap() != null) && (getMap().getBaseLayer().getName().compareTo(this.getName()) == 0)) {
                    getMap().changeResolutions(this._resolutionList);
                }
            }
        } else {
            alwaysInRange = true;
            setMinResolution(null);
            if (_resolutionList != null) {
                _resolutionList.clear();
                _resolutionList = null;
            }
        }
    }

    /**
     * Devuelve la imagen esterna del layer
     *
     * @return la imagen
     */
    public Bitmap getImage() {
        return this.image;
    }

    /**
     * Calcula el tamaño del tile a partir de la resolución del mapa
     */
    public void setTileSize() {
        if ((extent != null) && (_map != null)) {
            // Tamaño en píxeles de la extensión para la resolución actual
            sizeW = (int) Math.ceil(extent.getWidth() / _map.getResolution());
            sizeH = (int) Math.ceil(extent.getHeight() / _map.getResolution());

            calculateAspectRatio();
        }
    }

    /**
     * Asocia un mapa a la capa
     *
     * @param map Objeto Mapa
     */
    @Override
    public void setMap(Map map) {
        // An already known maxResolution is kept. Otherwise it is derived from the extent width
        // and image width, in the same way as in calculateAspectRatio.
        if (maxResolution == null) {
            if ((aspectRatio != null) && (extent != null) && (sizeW != null)) {
                // Vamos a capturar la resolución
                double maxRes = (aspectRatio * extent.getWidth()) / sizeW;
                maxResolution = maxRes;
                if ((maxZoomLevels != null) && (maxZoomLevels != 0)) {
                    setZoomLevels(maxZoomLevels);
                }
            }
        }
        super.setMap(map);
        // This reads the map's zoom level after it has been attached, so the first refresh does
        // not rebuild the tile just because the level differs.
        currentZoomLevel = getMap().getZoomLvl();
        // A resource given in the constructor can only be decoded here, because decoding needs the
        // map's context.
        if (imageResourceId != null) {
            setImageResource(imageResourceId);
        }
    }
}
