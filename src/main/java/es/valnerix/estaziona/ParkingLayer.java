package es.valnerix.estaziona;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

/** Capa de parkings disponibles */
public class ParkingLayer extends ParkingDataLoader implements
		MapViewHelper.IconFactory{

	/** Tipos de datos */
	private static enum DataKind {
		/** Campo y capa con información de los parkings */
		PARKINGS,
		/** Campo y capa con información de las entradas */
		ENTRIES};
	
	/** @inheritDoc */
	@Override
	public int getStaticDataCount(){ return DataKind.values().length; }
	
	/** @inheritDoc */
	@Override
	protected int getItemTitleRes(int item){
		// The index must be an ordinal of DataKind; PARKINGS is 0 and ENTRIES is 1, so reordering
		// the enum changes which resource each index maps to.
		switch (DataKind.values()[item]){
		case PARKINGS: return R.string.config_request_parkings;
		case ENTRIES: return R.string.config_request_parking_entries;
		}
		// Only reached for an index outside DataKind, which the switch does not cover.
		return -1;		
	}
	
	/** @inheritDoc */
	@Override
	protected int getRetryErrorRes(){
		return R.string.alert_dialog_msg_errorMaxRetriesParkings;
	}
	
	/** @inheritDoc */
	@Override
	protected String getItemKey(int item){
		switch (DataKind.values()[item]){
		case PARKINGS: return parkingsLayerName;
		case ENTRIES: return entriesLayerName;
		}
		return null;		
	}
	
	/** @inheritDoc */
	@Override
	protected Main.MapMode getMapMode(){ return Main.MapMode.PARKINGS; }

	/** @inheritDoc */
	@Override
	protected String getLayerName(){ return parkingsLayerName; }
	
	/** @inheritDoc */
	@Override
	protected void removeLayers(MapViewHelper mapFacade){
		// Both layers are removed, so a later loadAllStatic can add them again under the same
		// names without leaving duplicates.
		mapFacade.getMapFacade().removeLayer(parkingsLayerName);
		mapFacade.getMapFacade().removeLayer(entriesLayerName);
	}
	
	/**
	 * Carga un tipo de datos estáticos
	 * @param item Tipo de datos que se carga
	 * @param publisher Manejador de mensajes entre hilos
	 * @return Código de error
	 */
	@Override
	public int loadItemData(int item, ParkingDataLoader.ProgressListener publisher){
		// Entries are matched to their parent parking through entityCache, so PARKINGS must have
		// been loaded before ENTRIES for any entry to be kept.
		switch (DataKind.values()[item]){
		case PARKINGS: return loadParkings(publisher);
		case ENTRIES: return loadEntries(publisher);
		}
		// An index outside DataKind is reported as success.
		return 0;
	}
	
	/* Capa de parkings */
	private final String parkingsLayerName = "parkings";
	
	/* Capa de entradas */
	private final String entriesLayerName = "parking_entries";
	
	/* Texto de estilo GeoJSON que se corresponde con un Entry */
	private String geoJsonTypeEntry;
	/* Estilo GeoJSON para entradas peatonales y movilidad reducida */
	private String geoJsonTypeEntryPedestrian, geoJsonTypeEntryPedestrianHandicapped;
		
	/* Valores json de los tipos de entrada */
	private String jsonEntryTypeEntry, jsonEntryTypePedestrian,
	     jsonEntryTypeHandicapped;
	
	/* Texto de estilo GeoJSON que se corresponde con un Parking */
	private String geoJsonTypeParking, geoJsonTypeFreeInfo;
	
	/* Clave json con el nombre del parking */
	private String parkingNameKey;

	/** Entradas a parkings disponibles */
	private HashMap entries;
	
	/* CRS de las entradas */
	private String crs;
	
	/**
	 * Muestra información del parking en el maptip
	 * @param context Contexto de la aplicación
	 * @param maptipView Maptip del parking
	 * @param parking Parking cuya información se muestra en el maptip
	 */
	private void fillMapTip(Context context, View maptipView, Parking parking){
		// The title view holds the parking name in both maptip layouts.
		TextView label = (TextView) maptipView.findViewById(R.id.parking_maptip_title);
		TextView value = (TextView) maptipView.findViewById(R.id.parking_maptip_free_value);

		// Locked on entityCache because the poll thread writes freeSpaces on the same Parking
		// objects under this lock.
		synchronized (entityCache){
			// -1 means there is no free-space figure; it is kept when the parking is null or the
			// poll has not filled it.
			int free = -1;
			String name = "";
			
			if (parking != null){
				free = parking.freeSpaces;
				name = parking.name;
			}
			
			label.setText(name);
	
			// The free-space value view only exists in the free-info maptip layout, so the plain
			// layout skips this block.
			if (value != null){
				/* Sin información de plazas libres se muestra un guion */
				label = (TextView) maptipView.findViewById(R.id.parking_maptip_free_label);
				// The singular text is used only for exactly 1; 0 and every other count use the
				// plural.
				label.setText(free == 1 ?
						R.string.parkings_spaces_singlular :
						R.string.parkings_spaces_plural);
				// For example, 12 shows "12", 0 shows "0" and -1 shows "-".
				value.setText(free > -1 ? "" + free : "-");	
			}
		}
	}
	
	/**
	 * Parsea las entradas a parkings
	 * @param publisher Manejador de mensajes entre hilos
	 * @return Código de error
	 */
	private int loadEntries(ParkingDataLoader.ProgressListener publisher){
		// A fresh response replaces the stored table; without one, the cached rows are read
		// further down.
		if (((GeoJsonCollection)results[DataKind.ENTRIES.ordinal()]) != null){
			try{
				GeoJsonCollection geoJSONEntries = (GeoJsonCollection)
						results[DataKind.ENTRIES.ordinal()];

				// The table is emptied before the transaction starts, so a later rollback does not
				// bring the old rows back; clearTable in the catch handles that case.
				DataFramework.getInstance().emptyTable("parking_entries");
				DataFramework.getInstance().getDB().beginTransaction();
				GeoFeature feature;
				entries = new HashMap();
				/* Parsear la petición desde GeoJSON */
				int numFeatures = geoJSONEntries.size();
				/* Información de la entrada actual */
                double latitude, longitude;
				String parkingName, address, type;
				EntryType entryType;
				Entity entity;
				/* Parking que es padre de la entrada */
				Parking entryParking;
				ParkingEntry entry;
				// Each feature becomes one stored row and one ParkingEntry keyed by the row id.
				for (int f = 0 ; f < numFeatures ; f++){
					feature = (GeoFeature)geoJSONEntries.getFeature(f);
					parkingName = feature.getString(context.getString(R.string.constant_jsonParkingEntryParking));
					entryParking = null;
					/* Buscar el parking padre de la entrada */
					for (Object obj : entityCache.values()){
						if (((StoredState)obj).name.equals(parkingName)){
							entryParking = (Parking)obj; break;
						}
					}
					// An entry whose parking name matches no loaded parking is dropped, not
					// stored.
					if (entryParking == null) continue;
					/* Obtener el tipo de la entrada */
					type = feature.getString(context.getString(R.string.constant_jsonParkingEntryType));
					entryType = entryTypeFromKey(type);
					// An entry with a type other than the three configured values is dropped.
					if (entryType == null) continue;
					address = feature.getString(context.getString(R.string.constant_jsonParkingEntryAddress));
					latitude = GeoFeature.latitudeOf(feature.getGeometry());
					longitude = GeoFeature.longitudeOf(feature.getGeometry());
					entity = new Entity("parking_entries");
					entity.setValue("parking", entryParking.id);
					entity.setValue("address", address);
					entity.setValue("type", type);
					entity.setValue("lat", latitude);
					entity.setValue("lon", longitude);
					// A failed save aborts the whole load through the catch, which ends the
					// transaction without marking it successful.
					if (!entity.save()) throw new Exception();
					entry = new ParkingEntry();
					entries.put(entry.id = entity.getId(), entry);
					entry.address = address;
					entry.parking = entryParking;
					entry.type = entryType;
					entry.lat = latitude;
					entry.lon = longitude;
				}
				/* Almacenar CRS de la respuesta */
				crs = saveResponse(geoJSONEntries.getCRS(), "parking_entries");
				DataFramework.getInstance().getDB().setTransactionSuccessful();
				DataFramework.getInstance().getDB().endTransaction();
			} catch(Exception ex){
				// Ending without setTransactionSuccessful rolls back the rows saved in this loop.
				DataFramework.getInstance().getDB().endTransaction();
				entries = null;
				clearTable("parking_entries");
				Log.e(ParkingLayer.class.getName(), ex.getMessage(), ex);
				// -2 reports a failure while parsing or saving the fresh response.
				return -2;
			}
		}
		publisher.onProgress(R.string.dialog_msg_loading);
		/* Cargar entradas desde último valor en caché */
		if (entries == null){	
			try{
				crs = getCrsValue("parking_entries");
				List entityList = DataFramework.getInstance().getEntityList("parking_entries", null, null);
				if (entityList.size() == 0){
					// -1 reports that there is no fresh data and no cached rows either.
					return -1;
				} else{
					entries = new HashMap();
					ParkingEntry entry;
					for (Object obj : entityList){
						Entity entity = (Entity)obj;
						entries.put((entry = new ParkingEntry()).id = entity.getId(),
								entry);
						entry.address = entity.getString("address");
						// Looked up by the stored parking id; this is null if that parking is not
						// in entityCache, and the maptip then shows an empty name.
						entry.parking = (Parking)entityCache.get(entity.getLong("parking"));
						// A stored type that no longer matches the configured values becomes null
						// and the entry is left out of the map layer.
						entry.type = entryTypeFromKey(entity.getString("type"));
						entry.lat = entity.getDouble("lat");
						entry.lon = entity.getDouble("lon");
					}
				}
			} catch(Exception ex){
				entries = null;
				clearTable("parking_entries");
				Log.e(ParkingLayer.class.getName(), ex.getMessage(), ex);
				return -1;
			}
			
		}
		// -3 means the data is usable but the request for this kind was marked as failed.
		return failed[DataKind.ENTRIES.ordinal()] ? -3 : 0;
	}
	
	/**
	 * Parsea los parkings desde JSON
	 * @param publisher Manejador de mensajes entre hilos
	 * @return Código de error
	 */
	private int loadParkings(ParkingDataLoader.ProgressListener publisher){
		/* Construir respuesta a partir de la obtenida por petición */
		if (((GeoJsonCollection)results[DataKind.PARKINGS.ordinal()]) != null){
			try{
				/* Obtener respuesta */
				GeoJsonCollection geoJSONParkings =
						(GeoJsonCollection)results[DataKind.PARKINGS.ordinal()];
				DataFramework.getInstance().emptyTable("parkings");
				DataFramework.getInstance().getDB().beginTransaction();
				// A new map replaces the old one, so ids from a previous load no longer resolve.
				entityCache = new HashMap();
				/* Parsear petición de parkings mediante GeoJSON */
				int numParkings = geoJSONParkings.size();
				GeoFeature feature;
				int freeInfoId = 0, hasEntries = 0;
				String name, address;
				String phone, openingHours;
				double lat = 0, lon = 0;
				Parking parking;
				Entity entity;
				for (int c = 0 ; c < numParkings ; c++){
					feature = (GeoFeature)geoJSONParkings.getFeature(c);
					// An id of 0 or less means the parking has no free-space data; loadAllStatic
					// uses this to pick the style.
					freeInfoId = feature.getInt("id", 0);
					name = feature.getString(parkingNameKey);
					address = feature.getString(context.getString(R.string.constant_jsonParkingsAddress));
					phone = feature.optString(context.getString(R.string.constant_jsonParkingsPhone));
					// Blank phones become null; for example "976 123 456" is stored as
					// "976123456".
					if (phone != null && phone.trim().length() > 0)
					  phone = phone.replaceAll("\\s", "");
					else
					  phone = null;
					openingHours = feature.optString(context.getString(R.string.constant_jsonParkingsOpeningHours));
					// Blank opening hours become null so they are not stored.
					if (openingHours == null || openingHours.trim().length() <= 0)
						openingHours = null;
					lat = GeoFeature.latitudeOf(feature.getGeometry());
					lon = GeoFeature.longitudeOf(feature.getGeometry());
					// Only the value 1 counts as having entries; 0 is the default when the field
					// is absent.
					hasEntries = feature.getInt(context.getString(R.string.constant_jsonParkingsHasEntries), 0);
					/* Nuevo parking */
					entity = new Entity("parkings");
					entity.setValue("idFreeInfo", freeInfoId);
					entity.setValue("name", name);
					entity.setValue("address", address);
					if (phone != null)
					  entity.setValue("phone", phone);
					if (openingHours != null)
					  entity.setValue("openingHours", openingHours);
					entity.setValue("lat", lat);
					entity.setValue("lon", lon);
					entity.setValue("hasEntries", hasEntries);
					// A failed save aborts the whole load through the catch, which rolls back the
					// rows saved so far.
					if (!entity.save()) throw new Exception();
					entityCache.put((parking = new Parking()).id = entity.getId(),
							parking);
					parking.freeInfoId = freeInfoId;
					parking.name = name;
					parking.address = address;
					parking.openingHours = openingHours;
					parking.phone = phone;
					parking.lat = lat;
					parking.lon = lon;
					parking.hasEntries = hasEntries == 1;
				}
				/* Almacenar CRS de la respuesta */
				crsName = saveResponse(geoJSONParkings.getCRS(), "parkings");
				DataFramework.getInstance().getDB().setTransactionSuccessful();
				DataFramework.getInstance().getDB().endTransaction();
			} catch(Exception ex){
				// Rolls back this load and drops the partial cache so the cached-table branch
				// below runs instead.
				DataFramework.getInstance().getDB().endTransaction();
				entityCache = null;
				clearTable("parkings");
				Log.e(ParkingLayer.class.getName(), ex.getMessage(), ex);
				// -2 reports a failure while parsing or saving the fresh response.
				return -2;
			}
		}
		/* Cargar parkings desde último valor en caché */
		publisher.onProgress(R.string.dialog_msg_loading);
		// Reached when there was no response or the fresh parse failed.
		if (entityCache == null){	
			try{
				crsName = getCrsValue("parkings");
				List entityList = DataFramework.getInstance().getEntityList("parkings", null, null);
				if (entityList.size() == 0){
					// -1 reports that there is no fresh data and no cached parkings either.
					return -1;
				} else{
					entityCache = new HashMap();
					for (Object obj : entityList){
						Entity entity = (Entity)obj;
						Parking parking;
						entityCache.put((parking = new Parking()).id = entity.getId(),
								parking);
						parking.freeInfoId = entity.getInt("idFreeInfo");
						parking.name = entity.getString("name");
						parking.address = entity.getString("address");
						String openingHours = entity.getString("openingHours");
						parking.openingHours = openingHours;
						// Blank stored values are turned back into null, the same rule applied
						// when parsing.
						parking.openingHours = openingHours != null &&
								openingHours.trim().length() > 0 ? parking.openingHours :
						          null;
						String phone = entity.getString("phone");
						parking.phone = phone;
						parking.phone = phone != null && phone.trim().length() > 0 ? parking.phone :
							null;
						parking.lat = entity.getDouble("lat");
						parking.lon = entity.getDouble("lon");
						parking.hasEntries = entity.getInt("hasEntries") == 1;
					}
				}
			} catch(Exception ex){
				entityCache = null;
				clearTable("parkings");
				Log.e(ParkingLayer.class.getName(), ex.getMessage(), ex);
				return -1;
			}
		}

		// -3 means the data is usable but the request for parkings was marked as failed.
		return failed[DataKind.PARKINGS.ordinal()] ? -3 : 0;
	}
	
	/**
	 * Actualiza la información de los parkings en cada consulta de información periódica
	 */
	protected class ParkingLoader extends PollThread {

		/**
		 * The thread is named after the PARKINGS map mode.
		 */
		public ParkingLoader(){
			super(getMapMode().toString());
		}
		
		/**
		 * Every parking goes back to -1, the "no data" value, so maptips show "-" until the next
		 * response.
		 */
		@Override
		void resetRetries(){
			synchronized (entityCache){
				for (Object i : entityCache.values())
					((Parking)i).freeSpaces = -1;		
			}
		}
		
		/** @inheritDoc */
		@Override
		int getIntervalKey(){ return R.string.config_updateIntervalParkings; }
		
		/**
		 * Parkings missing from the response get -1, so stale counts are not kept.
		 */
		@Override
		void parseResponse(JSONObject response, SparseIntArray available){
			synchronized (entityCache){
				Parking parking;
				for (Object i : entityCache.values()){
					parking = (Parking)i;
					/* Plazas libres según su identificador, -1 si no hay dato */
					parking.freeSpaces = available.get(parking.freeInfoId, -1);
				}
			}
		}
	}
		
	/**
	 * Actualiza la información de los parkings en cada ciclo y su representación
	 * @param context Contexto de la aplicación
	 * @param mapFacade Fachada del mapa
	 */
	private void reloadLayers(Main context, MapViewHelper mapFacade){
		/* Redibujar capas con los cambios */
		mapFacade.updateLayerIconsByAttribute(context, parkingsLayerName, this, true, false);
		// Both layers are redrawn so their icons follow the new zoom level.
		mapFacade.updateLayerIconsByAttribute(context, entriesLayerName, this, true, false);
	}

	/**
	 * Constructor
	 * @param context Contexto de la aplicación
	 */
	public ParkingLayer(Context context){
		// The style strings and layer data are filled later by doLoad and the load steps, not
		// here.
		super(context); 
	}

	/** Información de un parking */
	public static class Parking extends StoredState implements Serializable{
		/** Dirección */
		String address;
		/** Teléfono */
		String phone;
		/** Horario de apertura */
		String openingHours;
		/** Latitud */
		double lat;
		/** Longitud */
		double lon;
		/* Indica si el parking dispone de entradas de acceso */
		boolean hasEntries;
		/* ID en BD del campo de plazas libres */
		int freeInfoId;
		/* Número de plazas libres */
		int freeSpaces = -1;
	}
	
	/** Tipo de entrada a cada parking */
	private static enum EntryType{
		/** Una entrada peatonal */
		PEDESTRIAN,
		/** Una entrada normal */
		ENTRY,
		/** Una entrada peatonal para movilidad reducida */
		PEDESTRIAN_HANDICAPPED,
	};
	
	/** Entradas a parkings */
	private class ParkingEntry{
		/* ID en la BD */
		long id;
		/** Parking asociado a la entrada */
		Parking parking;
		/* Dirección */
		String address;
		/** Tipo */
		EntryType type;
		/* Ubicación */
		double lat, lon;
	}
	
	/** 
	 * Devuelve el identificador del recurso String que mapea un tipo de entrada.
	 * @param type Tipo de entrada del que se consulta el identificador
	 * @return Identificador
	 */
	private int entryTypeStringId(EntryType type){
		// Maps an entry type to the text resource shown in the entry maptip.
		switch (type){
		case PEDESTRIAN: return R.string.parking_entry_type_pedestrian;
		case PEDESTRIAN_HANDICAPPED: return R.string.parking_entry_type_pedestrian_handicapped;
		case ENTRY: return R.string.parking_entry_type_entry;
		}
		// Only reached if EntryType gains a value that this switch does not cover.
		return -1;
	}
	
	/** 
	 * Mapea un identificador a tipo.
	 * @param type Identificador que se convierte en tipo
	 * @return Tipo, o null si no se reconoce
	 */
	private EntryType entryTypeFromKey(String type){
		// The type is compared with the three configured JSON values; anything else returns null
		// and the caller drops or hides the entry.
		if (type.equals(jsonEntryTypePedestrian)) return EntryType.PEDESTRIAN;
		if (type.equals(jsonEntryTypeHandicapped)) return EntryType.PEDESTRIAN_HANDICAPPED;
		if (type.equals(jsonEntryTypeEntry)) return EntryType.ENTRY;
		return null;
	}
	
	/* @inheritDoc */
	@Override
	protected void renderLayer(Context context, MapViewHelper mapFacade){
		/* Sin representación adicional */
	}
	
	/** Índice del atributo de estilo con el offset del maptip */
	private int getOffsetAttributeIndex(){ return 1; }

	/** @inheritDoc */
	@Override
	protected void showTip(Context context, View maptipView, Feature feature){
		// Feature ids are the database ids written by loadAllStatic as strings, so they are parsed
		// back to Long.
		fillMapTip(context, maptipView, (Parking)entityCache.get(Long.valueOf(feature.getId())));
	}

	/**
	 * The selected flag does not change the icon; parking, free-info and unknown styles all fall
	 * back to the parking icon.
	 */
	public int iconForStyle(String style, boolean selected){		
		/* Entrada */
		if (geoJsonTypeEntry.equals(style)) return R.drawable.ic_parking_entry;
		/* Entrada peatonal */
		if (geoJsonTypeEntryPedestrian.equals(style))
			return R.drawable.ic_parking_entry_pedestrian;
		/* Entrada peatonal para movilidad reducida */
		if (geoJsonTypeEntryPedestrianHandicapped.equals(style))
		  return R.drawable.ic_parking_entry_pedestrian_handicapped;
		return R.drawable.ic_parking;
	}
	
	/** Selecciona el parking cuyo ID llega como código de resultado */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A positive result code is taken as the id of the parking to select; 0 or less does
		// nothing.
		if (resultCode > 0) selectParking(resultCode);
	}
	
	/** 
	 * Selecciona un parking para mostrarlo en pantalla.
	 * @param parkingId ID del parking que se selecciona
	 */
	public void selectParking(long parkingId){
		/* Esconder el maptip de parkings */
		mainActivity.getFacade().hideMapTip(parkingsLayerName);

		// An id that is not in the cache leaves the map where it is.
		Parking parking = (Parking)entityCache.get(parkingId);
		if (parking == null) return;
		
		// The zoom level resource must hold an integer; anything else throws
		// NumberFormatException.
		int resolution = Integer.valueOf(mainActivity.getString(R.string.config_parking_entries_zoom_level));
		// Longitude goes before latitude, with the CRS stored when the parkings were loaded.
		mainActivity.getFacade().moveMapTo(parking.lon,	parking.lat, crsName, resolution);
	}
	
	/** @inheritDoc */
	@Override
	public int getIconId(String style){
		// Icons are the same whether or not the feature is selected.
		return iconForStyle(style, false);
	}
	
	/** @inheritDoc */
	@Override
	protected void onLoadAborted(){
		// Both stored tables are wiped when a load is aborted.
		clearTable("parkings");
		clearTable("parking_entries");
	}
	
	/** @inheritDoc */
	@Override
	protected void doLoad(){
		// The strings below are read on every call, even when the early return skips the
		// registration.
		Facade facade = mapFacade.getMapFacade();	
		
		/* Recuperar datos mínimos antes de saber si se puede seguir */
		arrayKey = mainActivity.getString(R.string.constant_jsonOccupation);
		url = mainActivity.getString(R.string.config_request_parkings_dynamic);
		parkingNameKey = mainActivity.getString(R.string.constant_jsonParkingsName);
		
		jsonEntryTypeEntry = mainActivity.getString(R.string.constant_jsonParkingEntryType_Entry);
		jsonEntryTypePedestrian = mainActivity.getString(R.string.constant_jsonParkingEntryType_Pedestrian);
		jsonEntryTypeHandicapped = mainActivity.getString(R.string.constant_jsonParkingEntryType_PedestrianHandicapped);
		
		geoJsonTypeParking =
				mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeParking);
		geoJsonTypeFreeInfo =
				mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeParkingFreeInfo);
		geoJsonTypeEntry =
				mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeParkingEntry);
		geoJsonTypeEntryPedestrian =
				mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeParkingEntryPedestrian);
		geoJsonTypeEntryPedestrianHandicapped =
				mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeParkingEntryPedestrianHandicapped);
		// The flag is set at the end of this method, so styles and listeners are registered once;
		// a second call only refreshes the strings.
		if (setUpDone){
			/* Los estilos y eventos ya están registrados */
			return;
		}
		
		/* Obtener opciones */
		TypedArray styledAttrs = mainActivity.obtainStyledAttributes(StyleableIds.STYLEABLE_IDS);
		// The offset attribute is given in dp and converted to pixels; for example 10 at density
		// 2.0 gives 20 px.
		DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
		/* Offsets */
		int xOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, styledAttrs.getInteger(getOffsetAttributeIndex(), 0), metrics);
		/* Recursos */
		styledAttrs.recycle();

		/* Evento al hacer click sobre el enlace del maptip */
		View.OnClickListener detailListener = new View.OnClickListener(){
			// The Parking comes from the button tag set in the maptip listener and is passed as a
			// Serializable extra.
			@Override
			public void onClick(View v){
				Intent i = new Intent();
				i.setClass(mainActivity, ParkingDetails.class);
				i.putExtra("parking", (Parking)v.getTag());
				mainActivity.startActivityForResult(i, Main.ActivityRequest.PARKING_DETAILS.ordinal());
			}
		};
		
		/* Maptip para parkings */
		ViewGroup maptip = (ViewGroup)View.inflate(mainActivity, R.layout.parking_maptip, null);
		((ImageView)maptip.findViewById(R.id.maptip_detail)).setOnClickListener(detailListener);
	
		/* Maptip para parkings con información de plazas libres */
		ViewGroup freeInfoMaptip = (ViewGroup)View.inflate(mainActivity, R.layout.parking_free_info_maptip, null);
		((ImageView)freeInfoMaptip.findViewById(R.id.maptip_detail)).setOnClickListener(detailListener);

		/* Maptip de entrada al parking */
		ViewGroup parkingEntryMaptip = (ViewGroup)View.inflate(mainActivity, R.layout.parking_entry_maptip, null);
		
		/* Estilos añadidos */
		FeatureTypeGraphicConf styleConfig;
		// Parkings without free-space data use the plain maptip.
		styleConfig = new FeatureTypeGraphicConf(geoJsonTypeParking,
				R.drawable.ic_parking, R.drawable.ic_parking, "CENTER", "CENTER");
		styleConfig.setMapTipContent(maptip, true);
		styleConfig.setMapTipOffset(xOffset, 0, 0, 0);
		facade.addFeatureType(styleConfig);

		// Parkings with a free-space id use the maptip that has the free-space field.
		styleConfig = new FeatureTypeGraphicConf(geoJsonTypeFreeInfo,
				R.drawable.ic_parking, R.drawable.ic_parking, "CENTER", "CENTER");
		styleConfig.setMapTipContent(freeInfoMaptip, true);
		styleConfig.setMapTipOffset(xOffset, 0, 0, 0);
		facade.addFeatureType(styleConfig);
		
		/* Estilos para capas de entradas */
		styleConfig = new FeatureTypeGraphicConf(geoJsonTypeEntry,
				R.drawable.ic_parking_entry, R.drawable.ic_parking_entry, "CENTER", "CENTER");
		// All three entry styles share one maptip view, which is filled again for each entry
		// shown.
		styleConfig.setMapTipContent(parkingEntryMaptip, true);
		styleConfig.setMapTipOffset(xOffset, 0, 0, 0);
		facade.addFeatureType(styleConfig);

		styleConfig = new FeatureTypeGraphicConf(geoJsonTypeEntryPedestrian,
				R.drawable.ic_parking_entry_pedestrian,
				R.drawable.ic_parking_entry_pedestrian, "CENTER", "CENTER");
		styleConfig.setMapTipContent(parkingEntryMaptip, true);
		styleConfig.setMapTipOffset(xOffset, 0, 0, 0);
		facade.addFeatureType(styleConfig);
		
		styleConfig = new FeatureTypeGraphicConf(geoJsonTypeEntryPedestrianHandicapped,
				R.drawable.ic_parking_entry_pedestrian_handicapped,
				R.drawable.ic_parking_entry_pedestrian_handicapped, "CENTER", "CENTER");
		styleConfig.setMapTipContent(parkingEntryMaptip, true);
		styleConfig.setMapTipOffset(xOffset, 0, 0, 0);
		facade.addFeatureType(styleConfig);
		
		/* Mostrar información cuando se pulse sobre una capa */
		final String eventOnBeforeShowMaptip =
				mainActivity.getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
		// Fills the maptip just before it is shown, so it reflects the latest free-space counts.
		ActionListener onShowMaptipListener = new ActionListener(){
			@Override
			public boolean actionPerformed(Event event){
				if (event.getType().equals(eventOnBeforeShowMaptip) &&
						event.getObject() != null){
					Feature feature = (Feature)event.getObject();
					ViewGroup maptipView = (ViewGroup)feature.getMapTipContent();
					if (feature.getLayer().getName().equals(parkingsLayerName)){
						Parking parking = (Parking)entityCache.get(Long.valueOf(feature.getId()));
						/* Rellenar campos del maptip */
						fillMapTip(mainActivity, maptipView, parking);
						/* Establecer el parking como etiqueta del botón de detalle */
						ImageView maptipDetailButton = (ImageView)maptipView.findViewById(R.id.maptip_detail);
						// The tag lets the shared detail listener know which parking to open.
						maptipDetailButton.setClickable(true);
						maptipDetailButton.setTag(parking);
					} else if (feature.getLayer().getName().equals(entriesLayerName)){
						TextView nameField = (TextView)maptipView.findViewById(R.id.parking_maptip_title);
						TextView addressField = (TextView)maptipView.findViewById(R.id.parking_entry_address);
						TextView typeField = (TextView)maptipView.findViewById(R.id.parking_entry_maptip_type);
						// Entry features use the ids of the entries map, so they are looked up
						// there.
						ParkingEntry entry = (ParkingEntry)entries.get(Long.valueOf(feature.getId()));
						nameField.setText(entry.parking != null ? entry.parking.name : "");
						addressField.setText(entry.address);
						typeField.setText(entryTypeStringId(entry.type));
					}
				}
				return false;
			}
		};
		facade.getMap().getEvents().register(onShowMaptipListener, eventOnBeforeShowMaptip);
		/* Forzar recarga  */
		final String eventZoomChangedOut =
				mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedOut);	
		final String eventZoomChangedIn =
				mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedIn);
		// Icons are rebuilt on every zoom change in either direction.
		ActionListener zoomChangedListener = new ActionListener(){
			@Override
			public boolean actionPerformed(Event event){
				if (event.getType().compareTo(eventZoomChangedOut) == 0 ||
				    event.getType().compareTo(eventZoomChangedIn) == 0){
					reloadLayers(mainActivity, mapFacade);
				}
				return false;
			}
		};
		/* Detectar cambios de zoom */
		facade.getMap().getEvents().register(zoomChangedListener, eventZoomChangedOut);
		facade.getMap().getEvents().register(zoomChangedListener, eventZoomChangedIn);
		
		// Set last, so a later call skips registering the styles and listeners again.
		setUpDone = true;
	}
	
	/** @inheritDoc */
	@Override
	protected void loadAllStatic(){
		try{
			GeoJsonCollection geoJson;

			/* Rellenar capa con iconos de parkings a partir de la caché */
			geoJson = new GeoJsonCollection();
			Parking parking;
			String style;
			// One point per cached parking; its id is the database id as a string.
			for (Object obj : entityCache.values()){
				parking = (Parking)obj;
				GeoJsonFeature geoFeature = new GeoJsonFeature();
				JSONArray coordinates = new JSONArray();
				// GeoJSON points take longitude first, then latitude.
				coordinates.put(parking.lon);
				coordinates.put(parking.lat);
				JSONObject point = new JSONObject();
				point.put("type", "Point");
				point.put("coordinates", coordinates);
				geoFeature.setGeometry(point);
				geoFeature.setId("" + parking.id);
				geoFeature.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringSelectable), Boolean.TRUE);
				// A free-space id above 0 selects the free-info style and its maptip.
				geoFeature.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType), parking.freeInfoId > 0 ?
						  geoJsonTypeFreeInfo : geoJsonTypeParking);
				geoJson.addFeature(geoFeature);
			}
			geoJson.setCrs(crsName);
			
			/* Capa de parkings */
			Vector parkingsLayer = new Vector();
			parkingsLayer.setName(parkingsLayerName);
			/* Tanto la leyenda de la selección de capas como la TOC empezarán
			 * desactivadas */
			parkingsLayer.setVisibility(false, false);
			// The layer is added empty; its features arrive through addGeoJSON below.
			mapFacade.getMapFacade().getMap().addLayer(parkingsLayer, false);
			/* Notificación de eventos de la capa */
			final String eventDataLoaded = mainActivity.getString(R.string.constant_wmsclient_eventDataLoaded);
			// Icons are set only after the layer reports that its data is loaded.
			ActionListener loadListener = new ActionListener(){
				@Override
				public boolean actionPerformed(Event event){
					if (event.getType().compareTo(eventDataLoaded) == 0 &&
							event.getObject().toString().compareTo(parkingsLayerName) == 0){
						/* Actualizar iconos de la capa de parkings */
						mapFacade.updateLayerIconsByAttribute(mainActivity, parkingsLayerName, ParkingLayer.this, true, true);
						mapFacade.bringUserLayerToTop();
					}
					return false;
				}
			};
			parkingsLayer.getEvents().register(loadListener, eventDataLoaded);
			/* Cargar GeoJSON en la capa */
			mapFacade.getMapFacade().addGeoJSON(geoJson.getJSONObject(),
					parkingsLayerName, false);
			/* Seleccionable */
			parkingsLayer.addStrategy(new SelectExcludingFeatures(true, false, true));
			parkingsLayer.setUnselectFeaturesOnMapClick(true);
			
			/* Rellenar capa con iconos de entradas a parkings */
			geoJson = new GeoJsonCollection();
			ParkingEntry entry;
			for (Object obj : entries.values()){
				entry = (ParkingEntry)obj;
				// Entries whose stored type is no longer recognised are not drawn.
				if (entry.type == null) continue;
				style = null;
				switch (entry.type){
				case PEDESTRIAN: style = geoJsonTypeEntryPedestrian; break;
				case PEDESTRIAN_HANDICAPPED: style = geoJsonTypeEntryPedestrianHandicapped; break;
				case ENTRY: style = geoJsonTypeEntry; break;
				default: break;
				};
				if (style == null) continue;
				GeoJsonFeature geoFeature = new GeoJsonFeature();
				JSONArray coordinates = new JSONArray();
				coordinates.put(entry.lon);
				coordinates.put(entry.lat);
				JSONObject point = new JSONObject();
				point.put("type", "Point");
				point.put("coordinates", coordinates);
				geoFeature.setGeometry(point);
				geoFeature.setId("" + entry.id);
				geoFeature.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringSelectable), Boolean.TRUE);
				geoFeature.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType), style);
				geoJson.addFeature(geoFeature);
			}
			// Entries use their own stored CRS, which can differ from that of the parkings.
			geoJson.setCrs(crs);

			Vector entriesLayer = new Vector();
			entriesLayer.setName(entriesLayerName);
			/* Tanto la leyenda de la selección de capas como la TOC empezarán
			 * desactivadas */
			entriesLayer.setVisibility(false, false);
			mapFacade.getMapFacade().getMap().addLayer(entriesLayer, false);
			/* Notificación de eventos de la capa */
			ActionListener nextListener = new ActionListener(){
				@Override
				public boolean actionPerformed(Event event){
					if (event.getType().compareTo(eventDataLoaded) == 0 &&
							event.getObject().toString().compareTo(entriesLayerName) == 0){
						/* Actualizar iconos de la capa de entradas */
						mapFacade.updateLayerIconsByAttribute(mainActivity, entriesLayerName, ParkingLayer.this, true, true);
						mapFacade.bringUserLayerToTop();
					}
					return false;
				}
			};
			entriesLayer.getEvents().register(nextListener, eventDataLoaded);
			/* Cargar GeoJSON en la capa */
			mapFacade.getMapFacade().addGeoJSON(geoJson.getJSONObject(),
					entriesLayerName, false);
			/* Seleccionable */
			entriesLayer.addStrategy(new SelectExcludingFeatures(true, false, true));
			entriesLayer.setUnselectFeaturesOnMapClick(true);
			/* Rangos de resoluciones */
			Double minScaleRange = Double.valueOf(mainActivity.getString(R.string.config_streets_resolution_range_min)),
					 maxScaleRange = Double.valueOf(mainActivity.getString(R.string.config_streets_resolution_range_max));
			// Entries are shown only within the configured resolution range; both values must
			// parse as doubles.
			entriesLayer.setResolutionRange(minScaleRange, maxScaleRange);
		} catch(Exception ex){
			// Any failure here ends the build and shows a generic loading error; layers already
			// added stay on the map.
			Log.e(ParkingLayer.class.getName(), ex.getMessage(), ex);
			// This method runs on a background task, so the alert is posted to the UI thread.
			mainActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					PermissionHelper.showAlert(mainActivity, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_error_loading);
				}
			});
		}
	}

	/** @inheritDoc */
	@Override
	protected PollThread createPollThread(){ return new ParkingLoader(); }
}
