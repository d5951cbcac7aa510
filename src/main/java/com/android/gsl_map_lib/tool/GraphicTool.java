package com.android.gsl_map_lib.tool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * Clase que representa una herramienta en el mapa con una imagen para ser mostrada
 */
public class GraphicTool extends Tool{
	protected ImageView _image;
	private int _imageId;
	private RelativeLayout.LayoutParams _layoutParams;
	private int _imageResource = -1;

	public GraphicTool(){
		super();
		this._isGraphic = true;
		// Ids are random below 10,000,000 and are not checked against other view ids.
		this._generateRandomId();
	}
	
	public GraphicTool(int imageResource){
		super();
		this._isGraphic = true;
		this._generateRandomId();
		this.setResource(imageResource);
	}
	
	public GraphicTool(int imageResource, RelativeLayout.LayoutParams layoutParams){
		super();
		this._isGraphic = true;
		this._generateRandomId();
		this._layoutParams = layoutParams;
		this.setResource(imageResource);		
	}
	
	public GraphicTool(Control control){
		super();
		this._isGraphic = true;
		this._generateRandomId();
		this.addControl(control);
	}
	
	public GraphicTool(int imageResource, Control control){
		super();
		this._isGraphic = true;
		this._generateRandomId();
		this.setResource(imageResource);		
		this.addControl(control);
	}
	
	public GraphicTool(int imageResource, Control control, RelativeLayout.LayoutParams layoutParams){
		super();
		this._isGraphic = true;
		this._generateRandomId();
		this._layoutParams = layoutParams;
		this.setResource(imageResource);
		this.addControl(control);
	}
	
	private void _generateRandomId(){
		this._imageId = (int) (Math.random() * 10000000);		
	}
	
	private void _reloadImage(){
		this._image.setImageResource(this._imageResource);
	}
	
	@Override
	public void asignToMap(Map map){
		super.asignToMap(map);
		
		if(map.getMainView() != null){
			this.setParentView(map.getMainView());
		}
	}

	@Override
	public void destroy(){
		super.destroy();
		// Nothing to remove if setParentView never created the image, that is, when no positive
		// resource was set.
		if(this._image == null){
			return;
		}
		ViewGroup parentLayout = (ViewGroup) this._image.getParent();
		
		if(this._image.getParent() != null){
			parentLayout.removeView(this._image);			
		}
	}
	
	/**
	 * @return		Integer que representa el ID del objeto interno tipo ImageView, para poder
	 * 	ser cargado en una vista existente
	 */
	public int getId(){
		return this._imageId;
	}
	
	/**
	 * @return		Objeto de Android de tipo ImageView que se esta utilizando para cargar la
	 * 	imegen en esta vista
	 */
	public ImageView getImageView(){
		return this._image;
	}	
	
	/**
	 * @return		Objeto de Android de tipo RelativeLayout.LayoutParams. Objeto que se
	 * 	encarga de manejar los parametros para cargar el objeto grafico en una vista
	 */
	public RelativeLayout.LayoutParams getParams(){
		return this._layoutParams;
	}	

	
	/**
	 * @return		Integer que representa el recurso asignado al generar el objeto
	 * 	grafico de esta clase
	 */
	public int getResource(){
		return this._imageResource;
	}
		
	public boolean getVisibility(){
		// Throws when no image has been created yet.
		return (this._image.getVisibility() == View.VISIBLE);
	}	
		
	/**
	 * Asigna un ID al ImageView
	 * @param id		Integer que representa un ID
	 */
	public void setId(int id){
		this._imageId = id;
	}
	
	/**
	 * Asigna un juego de parámetros
	 * @param layoutParams		Parámetros de disposición de la imagen
	 */
	public void setParams(RelativeLayout.LayoutParams layoutParams){
		this._layoutParams = layoutParams;
	}
	
	/**
	 * Asigna el recurso que contiene la imagen a agregar
	 * @param imageResource		Integer que identifica el recurso gráfico
	 */
	public void setResource(int imageResource){
		this._imageResource = imageResource;
		
		if(this._image != null){
			// Before an image exists only the resource is saved; setParentView applies it later.
			this._reloadImage();
		}
	}
	
	/**
	 * Asigna el recurso de la imagen junto con parámetros de disposición personalizados
	 * @param imageResource		Integer que identifica el recurso gráfico
	 * @param layoutParams		Parámetros de la vista contenedora
	 */
	public void setResource(int imageResource, RelativeLayout.LayoutParams layoutParams){
		this._imageResource = imageResource;
		this._layoutParams = layoutParams;
		
		if(this._image != null){
			this._reloadImage();
		}
	}
	
	public boolean setParentView(ViewGroup view){
		// Only a positive resource id creates and attaches an image; otherwise nothing is added
		// and false is returned.
		if(this._imageResource > 0){
			this._image = new ImageView(view.getContext());
			
			// Random ids are never negative, so this always holds unless setId gave a negative
			// value.
			if(this._imageId > -1){
				this._image.setId(this._imageId);
			}
			
			if(this._layoutParams != null){
				this._image.setLayoutParams(this._layoutParams);				
			}
			else{
				this._image.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,					
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
			
			if(this._image != null){
				view.addView(this._image);
			}

			this._image.setImageResource(this._imageResource);
			this._image.setAdjustViewBounds(true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * The params passed to addView take the place of the layout params set just before.
	 */
	public boolean setParentView(ViewGroup parentView, ViewGroup.LayoutParams params){
		if(this._imageResource > 0){
			this._image = new ImageView(parentView.getContext());
			
			if(this._imageId > -1){
				this._image.setId(this._imageId);
			}
			
			if(this._layoutParams != null){
				this._image.setLayoutParams(this._layoutParams);							
			}
			else{
				this._image.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,					
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
		
			if(this._image != null){
				parentView.addView(this._image, params);
			}

			this._image.setImageResource(this._imageResource);
			this._image.setAdjustViewBounds(true);
			return true;
		}
		
		return false;
	}	

	/**
	 * Asigna la visibilidd del objeto grafico
	 * @param visibility		Booleano que indica si habilita o no la visibilidad
	 */
	public void setVisibility(boolean visibility){
		if(this._image != null){
			// Hidden uses INVISIBLE, so the image still takes its space in the layout.
			this._image.setVisibility((visibility) ? View.VISIBLE : View.INVISIBLE);
		}		
	}
}
