/*
 * Serves the app's local database to bound clients: a client binds, receives the single DaoBinder,
 * and calls its methods, each of which forwards to a private do-method here. Each do-method gets
 * ORMLite DAOs from getHelper() and runs either a QueryBuilder query or raw SQL whose RawRowMapper
 * reads columns by position. Raw-SQL results are partly filled objects carrying only the selected
 * columns. The query methods catch SQLException, log it and return an empty list, null or false
 * instead of throwing. The "ForInfo" variants return id lists ordered like their list
 * counterparts, and the "ForMap" variants return coordinates, address and zoom for map display.
 */
package com.syrivan.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrivan.bo.Destination;
import com.syrivan.bo.DestinationImage;
import com.syrivan.bo.DestinationLink;
import com.syrivan.bo.Event;
import com.syrivan.bo.EventDestination;
import com.syrivan.bo.EventInterval;
import com.syrivan.bo.Favorite;
import com.syrivan.bo.Image;
import com.syrivan.bo.Info;
import com.syrivan.bo.Phrasebook;
import com.syrivan.bo.PhrasebookCategory;
import com.syrivan.bo.PhrasebookItem;
import com.syrivan.bo.Poi;
import com.syrivan.bo.PoiDestination;
import com.syrivan.bo.PoiImage;
import com.syrivan.bo.Route;
import com.syrivan.bo.RouteCoord;
import com.syrivan.bo.RoutePoint;
import com.syrivan.bo.SearchResult;
import com.syrivan.bo.Visa;
import com.syrivan.bo.VisaItem;
import com.syrivan.misc.Log;
import com.syrivan.misc.OrmLiteDatabaseHelper;
import com.syrivan.misc.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DaoService extends OrmLiteBaseService<OrmLiteDatabaseHelper> {

	/**
	 * One binder per service instance; onBind hands this same object to every client, so clients
	 * share it and never get a fresh one.
	 */
	private DaoBinder binder = new DaoBinder();
	
	
	/**
	 * Returns the gallery images of a destination ordered by image id, at most limit of them
	 * unless limit is -1. When the gallery has no rows, it falls back to the destination's own
	 * image, or its thumb if there is no image. Example: limit 3 with five gallery rows gives the
	 * three lowest image ids; no gallery rows and only a thumb gives a one-element list holding
	 * the thumb.
	 */
	private List<Image> doFindImagesForDestination(int destinationId, int limit) {
		List<Image> result;
		try {
			Dao<DestinationImage, Integer> destinationImagedao = getHelper().getDao(DestinationImage.class);
			Dao<Destination, Integer> destinationDao = getHelper().getDao(Destination.class);
			Dao<Image, Integer> imageDao = getHelper().getDao(Image.class);
			QueryBuilder<DestinationImage, Integer> qb = destinationImagedao
					.queryBuilder();
			
			qb.where().eq("destination_id", destinationId);
			// -1 is the "no limit" value; the binder's one-argument overload passes it.
			if (limit != -1) {
				qb.limit((long)limit);
			}
			qb.orderBy("image_id", true);

			result = new ArrayList<Image>();
			// refresh reloads each linked Image from its table row, so the returned objects carry
			// the stored columns and not only the id held by the link row.
			for (DestinationImage destinationImage : qb.query()) {
				imageDao.refresh(destinationImage.getImage());
				result.add(destinationImage.getImage());
			}
			// The fallback runs only when the gallery query gave nothing; the limit does not apply
			// to it, and at most one image is added.
			if (result.size() == 0) {
				// в галерее нет изображений, берем изображение самого назначения, если
				// оно есть.
				Destination destination = destinationDao
						.queryForId(destinationId);
				if (destination != null) {
					Image image = null;
					if (destination.getImage() != null) {
						imageDao.refresh(destination.getImage());
						image = destination.getImage();
					} else if (destination.getThumb() != null) {
						imageDao.refresh(destination.getThumb());
						image = destination.getThumb();
					}
					if (image != null) {
						result.add(image);
					}
				}
			}
		} catch (SQLException x) {
			Log.e(x);
			// The error result is an immutable empty list, unlike the ArrayList returned on
			// success; callers must not add to it.
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Same gallery lookup as for destinations but through the POI link table, with no fallback
	 * image when the POI has no gallery rows.
	 */
	private List<Image> doFindImagesForPoi(int poiId, int limit) {
		List<Image> result;
		try {
			Dao<PoiImage, Integer> poiImagedao = getHelper().getDao(
					PoiImage.class);
			Dao<Image, Integer> imageDao = getHelper().getDao(
					Image.class);

			QueryBuilder<PoiImage, Integer> qb = poiImagedao.queryBuilder();
			qb.where().eq("poi_id", poiId);
			if (limit != -1) {
				qb.limit((long)limit);
			}
			qb.orderBy("image_id", true);

			result = new ArrayList<Image>();
			for (PoiImage poiImage : qb.query()) {
				imageDao.refresh(poiImage.getImage());
				result.add(poiImage.getImage());
			}

		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}
	

	/**
	 * Lists top-level active destinations ordered by title, building each Destination by hand from
	 * one joined row. With all false, a destination is kept only if it is loaded itself or has at
	 * least one loaded child through the link table.
	 */
	private List<Destination> doFindRootDestinations(boolean all) {
		List<Destination> results;
		try {
			final Dao<Destination, Integer> destinationDao = getHelper()
					.getDao(Destination.class);

			// The two left joins on m2_image let image and thumb be absent; the mapper depends on
			// this exact column order.
			final String sql = "select d.id, d.title, im.srcMd5, im.folderName, th.srcMd5, th.folderName, d.folderName from m2_destination d left join m2_image im on d.image_id = im.id left join m2_image th on d.thumb_id = th.id where d.parent_id is null and d.active=1"
					+ (all ? "" : " and (d.loaded = 1 or exists(select d2.id from m2_destination d2 join m2_destination_link dl on d2.id = dl.child_id where dl.parent_id = d.id and d2.loaded = 1))")					
					+ " order by d.title";
			GenericRawResults<Destination> rawResults = destinationDao
					.queryRaw(sql, new RawRowMapper<Destination>() {
						
						// Columns: 0 id, 1 title, 2-3 image md5 and folder, 4-5 thumb md5 and
						// folder, 6 destination folder. An Image is created only when its md5 is
						// non-null, so a missing image leaves getImage() unset.
						@Override
						public Destination mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Destination destination = new Destination();
							destination.setId(Integer
									.parseInt(resultColumns[0]));
							destination.setTitle(resultColumns[1]);
							if (resultColumns[2] != null) {
								destination.setImage(new Image());
								destination.getImage()
										.setSrcMd5(resultColumns[2]);
								destination.getImage().setFolderName(
										resultColumns[3]);
							}
							if (resultColumns[4] != null) {
								destination.setThumb(new Image());
								destination.getThumb()
										.setSrcMd5(resultColumns[4]);
								destination.getThumb().setFolderName(
										resultColumns[5]);
							}
							destination.setFolderName(resultColumns[6]);
							return destination;
						}
					});
			results = rawResults.getResults();

		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Returns the destinations linked as children of parentId through active link rows. Loaded
	 * ones come first (descending on the loaded flag), each group sorted by title ascending.
	 */
	private List<Destination> doFindDestinations(int parentId) {
		List<Destination> result;
		try {
			Dao<Destination, Integer> destinationDao = getHelper().getDao(
					Destination.class);

			Dao<DestinationLink, Integer> destinationLinkDao = getHelper()
					.getDao(DestinationLink.class);

			// The subquery selects only child_id so it can feed the IN clause of the outer query.
			QueryBuilder<DestinationLink, Integer> subQb = destinationLinkDao
					.queryBuilder();
			subQb.selectColumns("child_id");
			subQb.where().eq("parent_id", parentId).and()
					.eq("active", Boolean.TRUE);

			QueryBuilder<Destination, Integer> qb = destinationDao
					.queryBuilder();
			qb.where().in("id", subQb);
			qb.orderBy("loaded", false);
			qb.orderBy("title", true);

			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Returns the ids of the destination's siblings, for paging between them. A root destination
	 * gets the root list filtered as in doFindRootDestinations; a child gets the active, loaded
	 * children of its parent. An unknown id or an error yields an empty list.
	 */
	private List<Integer> doFindDestinationsForInfo(int destinationId, boolean all) {
		try {
			final Dao<Destination, Integer> destinationDao = getHelper()
					.getDao(Destination.class);
			
			Destination destination = destinationDao.queryForId(destinationId);
			if (destination != null) {
				String sql;
				
				if (destination.getParent() == null) {
				// root destinations
				sql = "select d.id from m2_destination d where d.active=1 and d.parent_id is null "
							+ (all ? "" : "and (d.loaded = 1 or exists(select d2.id from m2_destination d2 join m2_destination_link dl on d2.id = dl.child_id where dl.parent_id = d.id and d2.loaded = 1)) ")					
							+ "order by d.title";
				} else {
					// In this branch only loaded siblings are listed, whatever the value of all.
					sql = "select d.id from m2_destination d join m2_destination_link dl on d.id = dl.child_id "
							+ "where d.active=1 and dl.parent_id = "+destination.getParent().getId()+" and d.loaded = 1 order by d.title";
				}
				
				GenericRawResults<Integer> results = destinationDao
						.queryRaw(sql, new RawRowMapper<Integer>() {
	
							@Override
							public Integer mapRow(String[] columnNames,
									String[] resultColumns) throws SQLException {
								return Integer.parseInt(resultColumns[0]);
							}
						});
				return results.getResults();
			}
		} catch (SQLException x) {
			Log.e(x);
		}
		return Collections.emptyList();
	}

	/**
	 * Loads a destination and walks its parent chain upward, refreshing each ancestor so that
	 * callers can read titles along the whole path. An unknown id returns null without walking.
	 */
	private Destination doFindDestination(int destinationId) {
		Destination result;
		try {
			Dao<Destination, Integer> destinationDao = getHelper().getDao(
					Destination.class);

			result = destinationDao.queryForId(destinationId);

			Destination destination = result;
			while (destination != null) {
				destinationDao.refresh(destination.getParent());
				destination = destination.getParent();
			}

		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}

	/**
	 * Loads a route with its full destination chain and its image and thumb. Returns null when the
	 * route id is unknown or a query fails.
	 */
	private Route doFindRoute(int routeId) {
		Route result;
		try {
			Dao<Route, Integer> routeDao = getHelper().getDao(
					Route.class);

			Dao<Destination, Integer> destinationDao = getHelper().getDao(
					Destination.class);
			
			Dao<Image, Integer> imageDao = getHelper().getDao(
					Image.class);

			
			result = routeDao.queryForId(routeId);
			if (result == null) {
				return null;
			}
			
			// Unlike doFindDestination, this loop refreshes the current node before moving up, so
			// the route's own destination is loaded as well as its ancestors.
			Destination destination = result.getDestination();
			while (destination != null) {
				destinationDao.refresh(destination);
				destination = destination.getParent();
			}
			
			imageDao.refresh(result.getImage());
			imageDao.refresh(result.getThumb());
		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}

	private RoutePoint doFindRoutePoint(int routePointId) {
		RoutePoint result;
		try {
			final Dao<RoutePoint, Integer> routePointDao = getHelper()
					.getDao(RoutePoint.class);

			result = routePointDao.queryForId(routePointId);
			
		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}
	
	/**
	 * Existence check: selecting only id and stopping at the first row avoids loading whole Route
	 * objects. A database error reads as false, the same as "no routes".
	 */
	private boolean doHasRoutes(int destinationId) {
		boolean result = false;
		try {
			final Dao<Route, Integer> dao = getHelper().getDao(Route.class);
			final QueryBuilder<Route, Integer> qb = dao.queryBuilder();
			qb.selectColumns("id");
			qb.where().eq("destination_id", destinationId);
			result = qb.queryForFirst() != null;
		} catch (SQLException x) {
			Log.e(x);
		}
		return result;
	}

	/**
	 * Same first-row existence check as doHasRoutes, over events of the destination.
	 */
	private boolean doHasEvents(int destinationId) {
		boolean result = false;
		try {
			final Dao<Event, Integer> dao = getHelper().getDao(Event.class);
			final QueryBuilder<Event, Integer> qb = dao.queryBuilder();
			qb.selectColumns("id");
			qb.where().eq("destination_id", destinationId);
			result = qb.queryForFirst() != null;
		} catch (SQLException x) {
			Log.e(x);
		}
		return result;
	}

	/**
	 * True when the destination has at least one gallery link row; the fallback image used by
	 * doFindImagesForDestination does not count here.
	 */
	private boolean doHasGallery(int destinationId) {
		boolean result = false;
		try {
			final Dao<DestinationImage, Integer> dao = getHelper().getDao(DestinationImage.class);
			final QueryBuilder<DestinationImage, Integer> qb = dao.queryBuilder();
			qb.selectColumns("id");
			qb.where().eq("destination_id", destinationId);
			result = qb.queryForFirst() != null;
		} catch (SQLException x) {
			Log.e(x);
		}
		return result;
	}
	
	/**
	 * Checks the POI-destination link table, not the POI's own destination column, matching how
	 * doFindPoiForDestination selects POIs.
	 */
	private boolean doHasPoi(int destinationId) {
		boolean result = false;
		try {
			final Dao<PoiDestination, Integer> dao = getHelper().getDao(PoiDestination.class);
			final QueryBuilder<PoiDestination, Integer> qb = dao.queryBuilder();
			qb.selectColumns("id");
			qb.where().eq("destination_id", destinationId);
			result = qb.queryForFirst() != null;
		} catch (SQLException x) {
			Log.e(x);
		}
		return result;
	}

	/**
	 * Same first-row existence check, over info rows of the destination.
	 */
	private boolean doHasInfo(int destinationId) {
		boolean result = false;
		try {
			final Dao<Info, Integer> dao = getHelper().getDao(Info.class);
			final QueryBuilder<Info, Integer> qb = dao.queryBuilder();
			qb.selectColumns("id");
			qb.where().eq("destination_id", destinationId);
			result = qb.queryForFirst() != null;
		} catch (SQLException x) {
			Log.e(x);
		}
		return result;
	}

	/**
	 * Loads a POI and refreshes its destination and every ancestor, so the caller gets a full
	 * breadcrumb; null when absent or on error.
	 */
	private Poi doFindPoi(int poiId) {
		Poi result;
		try {
			final Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			final Dao<Destination, Integer> destinationDao = getHelper().getDao(Destination.class);

			result = poiDao.queryForId(poiId);
			
			if (result != null) {
				Destination destination = result.getDestination();
				while (destination != null) {
					destinationDao.refresh(destination);
					destination = destination.getParent();
				}
			}
		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}

	/**
	 * True only when a favorite row for this string id has type "poi" and state "on"; a row
	 * switched to "off" counts as not favorite.
	 */
	private boolean doIsPoiFavorite(String stringId) {
		boolean result;
		try {
			final Dao<Favorite, Integer> favoriteDao = getHelper().getDao(Favorite.class);
			
			final QueryBuilder<Favorite, Integer> qb = favoriteDao.queryBuilder();
			qb.selectColumns("id").where().eq("stringId", stringId).and().eq("type", "poi").and().eq("state", "on");
			result = qb.queryForFirst()!=null;
		} catch (SQLException x) {
			Log.e(x);
			result = false;
		}
		return result;
	}
	
	/**
	 * Flips the POI's favorite state and returns the new state. The first call creates an "on" row
	 * and returns true; later calls alternate the same row between "on" and "off" and stamp the
	 * time of change. Rows are updated, never deleted. Example: on, then toggle, gives off and
	 * false. A database error also returns false.
	 */
	private boolean doTogglePoiFavorite(String stringId) {
		boolean result = false;
		try {
			final Dao<Favorite, Integer> favoriteDao = getHelper().getDao(Favorite.class);
			
			final QueryBuilder<Favorite, Integer> qb = favoriteDao.queryBuilder();
			// This lookup ignores state on purpose so that an existing "off" row is reused rather
			// than a second row being created.
			qb.where().eq("stringId", stringId).and().eq("type", "poi");
			Favorite favorite = qb.queryForFirst();
			if (favorite == null) {
				favorite = new Favorite();
				favorite.setState("on");
				favorite.setType("poi");
				favorite.setTimestamp(new Date());
				favorite.setStringId(stringId);
				favoriteDao.create(favorite);
				result = true;
			} else {
				boolean wasOn = "on".equals(favorite.getState());
				favorite.setState(wasOn ? "off" : "on");
				favorite.setTimestamp(new Date());
				favoriteDao.update(favorite);
				result = !wasOn;
			}
		} catch (SQLException x) {
			Log.e(x);
			result = false;
		}
		return result;
	}
	
	private Event doFindEvent(int eventId) {
		Event result;
		try {
			final Dao<Event, Integer> eventDao = getHelper().getDao(Event.class);
			final Dao<Destination, Integer> destinationDao = getHelper().getDao(Destination.class);
			final Dao<Image, Integer> imageDao = getHelper().getDao(Image.class);

			
			result = eventDao.queryForId(eventId);
			
			if (result != null) {
				Destination destination = result.getDestination();
				while (destination != null) {
					destinationDao.refresh(destination);
					destination = destination.getParent();
				}
				imageDao.refresh(result.getThumb());
				imageDao.refresh(result.getImage());
			}
		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}

	/**
	 * Lists the POIs linked to a destination, editor's choice first, then by title. With showAll
	 * false only editor's choice POIs are returned; searchText, when it has text, is matched
	 * case-insensitively anywhere in the title.
	 */
	private List<Poi> doFindPoiForDestination(int destinationId, boolean showAll, String searchText) {
		// Shares one Destination object among all POIs of the same destination within this call;
		// each call starts with an empty map.
		final SparseArray<Destination> map = new SparseArray<Destination>();
		List<Poi> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			final String sql = "select p.id, p.title, im.srcMd5, im.folderName, d.id, d.title, p.editorsChoice from m2_poi p left join m2_image im on p.image_id = im.id join m2_destination d on p.destination_id = d.id join m2_poi_destination pd on pd.poi_id = p.id"
								+" where pd.destination_id = ?"
								+ ((showAll)?"":" and p.editorsChoice = 1")
								+ ((!Utils.hasText(searchText))?"":" and p.titleLower like ?")
								+" order by p.editorsChoice desc, p.title";
			// The argument array must match the placeholders: one for the destination id, plus a
			// second "%text%" only when the SQL gained the titleLower clause. Example: "Park"
			// becomes "%park%".
			final String[] args = (!Utils.hasText(searchText))
					? new String[] {String.valueOf(destinationId)}
					: new String[] {String.valueOf(destinationId),"%"+searchText.toLowerCase()+"%"};
			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							poi.setTitle(resultColumns[1]);
							if (resultColumns[2] != null) {
								poi.setImage(new Image());
								poi.getImage().setSrcMd5(resultColumns[2]);
								poi.getImage().setFolderName(resultColumns[3]);
							}
							int id = Integer.parseInt(resultColumns[4]);
							Destination destination = map.get(id);
							if (destination == null) {
								destination = new Destination();
								destination.setId(id);
								destination.setTitle(resultColumns[5]);
								map.put(id, destination);
							}
							poi.setDestination(destination);
							poi.setEditorsChoice("1".equals(resultColumns[6]));
							return poi;
						}
					}, args);
			// With showAll the flat list gets header markers: EDITOR_CHOICE before the first
			// editor's choice POI and OTHERS before the first other one. This relies on the SQL
			// sorting editor's choice first. Example: rows A(ec), B(ec), C gives [EDITOR_CHOICE,
			// A, B, OTHERS, C]; with no editor's choice rows only OTHERS is inserted.
			if (showAll) {
				results = new ArrayList<Poi>();
				
				boolean editorChoiceAdded = false;
				boolean othersAdded = false;
				for (Poi poi : rawResults.getResults()) {
					if (!editorChoiceAdded && poi.isEditorsChoice()) {
						editorChoiceAdded = true;
						results.add(Poi.EDITOR_CHOICE);
					}
					if (!othersAdded && !poi.isEditorsChoice()) {
						othersAdded = true;
						results.add(Poi.OTHERS);						
					}
					results.add(poi);
				}
			} else {
				results = rawResults.getResults();
			}
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}
	
	/**
	 * Lists POIs whose favorite row is currently "on", ordered by title and optionally filtered by
	 * lowercase title text. The destination sharing works as in doFindPoiForDestination.
	 */
	private List<Poi> doFindFavoritePois(String searchText) {
		final SparseArray<Destination> map = new SparseArray<Destination>();
		List<Poi> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			final String sql = "select p.id, p.title, im.srcMd5, im.folderName, d.id, d.title from m2_poi p left join m2_image im on p.image_id = im.id join m2_destination d on p.destination_id = d.id"
								+" join m2_fav f on f.type = 'poi' and f.stringId = p.stringId and f.state = 'on' "
								+ (Utils.hasText(searchText)?"where p.titleLower like ? ":"")
								+"order by p.title";
			// An empty array when there is no search text, since the SQL then has no placeholder.
			final String[] args = Utils.hasText(searchText)
					? new String[] {"%"+searchText.toLowerCase()+"%"}
					: new String[0];
			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							poi.setTitle(resultColumns[1]);
							if (resultColumns[2] != null) {
								poi.setImage(new Image());
								poi.getImage().setSrcMd5(resultColumns[2]);
								poi.getImage().setFolderName(resultColumns[3]);
							}
							int id = Integer.parseInt(resultColumns[4]);
							Destination destination = map.get(id);
							if (destination == null) {
								destination = new Destination();
								destination.setId(id);
								destination.setTitle(resultColumns[5]);
								map.put(id, destination);
							}
							poi.setDestination(destination);
							return poi;
						}
					}, args);
			results = rawResults.getResults();			
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}
	

	/**
	 * Returns the POI ids in the same filter and order as doFindPoiForDestination, but without
	 * search text and without the header markers. Positions in the two lists therefore differ when
	 * showAll inserts headers.
	 */
	private List<Integer> doFindPoiForDestinationForInfo(int destinationId, boolean showAll) {
		List<Integer> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			final String sql = "select p.id from m2_poi p join m2_poi_destination pd on pd.poi_id = p.id"
								+" where pd.destination_id = ?"
								+ ((showAll)?"":" and p.editorsChoice = 1")
								+" order by p.editorsChoice desc, p.title";
			GenericRawResults<Integer> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Integer>() {

						@Override
						public Integer mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							return Integer.parseInt(resultColumns[0]);
						}
					}, String.valueOf(destinationId));
			results = rawResults.getResults();			
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}
	
	/**
	 * Finds POIs within a box one degree each way around the point and sorts them by distance from
	 * it. Example: lat 55.75, lng 37.62 keeps lat strictly between 54.75 and 56.75 and lng
	 * strictly between 36.62 and 38.62. The optional text filter works as in
	 * doFindPoiForDestination.
	 */
	private List<Poi> doFindPoiNearest(final double lat, final double lng, boolean showAll, String searchText) {
		final SparseArray<Destination> map = new SparseArray<Destination>();
		List<Poi> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			final String sql = "select p.id, p.title, im.srcMd5, im.folderName, d.id, d.title, p.lat, p.lng from m2_poi p left join m2_image im on p.image_id = im.id join m2_destination d on p.destination_id = d.id"
								+" where p.lat < ? and p.lat > ? and p.lng < ? and p.lng > ?"
								+ ((showAll)?"":" and p.editorsChoice = 1")
								+ ((!Utils.hasText(searchText))?"":" and p.titleLower like ?");
			// Bounds are in the order of the placeholders: upper lat, lower lat, upper lng, lower
			// lng, then the optional pattern.
			final String[] args = (!Utils.hasText(searchText))
					? new String[] {String.valueOf(lat+1.0),String.valueOf(lat-1.0),String.valueOf(lng+1.0),String.valueOf(lng-1.0)}
					: new String[] {String.valueOf(lat+1.0),String.valueOf(lat-1.0),String.valueOf(lng+1.0),String.valueOf(lng-1.0),"%"+searchText.toLowerCase()+"%"};
			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							poi.setTitle(resultColumns[1]);
							if (resultColumns[2] != null) {
								poi.setImage(new Image());
								poi.getImage().setSrcMd5(resultColumns[2]);
								poi.getImage().setFolderName(resultColumns[3]);
							}
							int id = Integer.parseInt(resultColumns[4]);
							Destination destination = map.get(id);
							if (destination == null) {
								destination = new Destination();
								destination.setId(id);
								destination.setTitle(resultColumns[5]);
								map.put(id, destination);
							}
							poi.setDestination(destination);
							// Lat and lng are parsed only when present; a POI without them keeps
							// whatever default Poi holds, and that value still goes into the
							// distance calculation.
							if (Utils.hasText(resultColumns[6])) {
								poi.setLat(Double.parseDouble(resultColumns[6]));
							}
							if (Utils.hasText(resultColumns[7])) {
								poi.setLng(Double.parseDouble(resultColumns[7]));
							}
							return poi;
						}
					}, args);
			results = rawResults.getResults();
			
			// Distance is computed in Java after the query, so the SQL needs no ORDER BY; it is
			// stored on each POI for callers to display.
			for (Poi poi : results) {
				poi.setDistance(Utils.calcDistance(lat, lng, poi));
			}
			
			Collections.sort(results, new Comparator<Poi>() {
				@Override
				public int compare(Poi p1, Poi p2) {
					double d1 = p1.getDistance();
					double d2 = p2.getDistance();
					// Returns 0 only on exact equality, -1 for the nearer POI; the sort is stable,
					// so equal distances keep their database order.
					return (d1==d2)?0:(d1<d2)?-1:1;
				}
			});

		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Returns the ids of the POIs found by the same one-degree box, nearest first, for paging.
	 * There is no text filter, so this list matches doFindPoiNearest only when that method is
	 * called without search text.
	 */
	private List<Integer> doFindPoiNearestForInfo(final double lat, final double lng, boolean showAll) {
		List<Integer> result;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			final String sql = "select p.id, p.lat, p.lng from m2_poi p where p.lat < ? and p.lat > ? and p.lng < ? and p.lng > ?"
								+ ((showAll)?"":" and p.editorsChoice = 1");
			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							if (Utils.hasText(resultColumns[1])) {
								poi.setLat(Double.parseDouble(resultColumns[1]));
							}
							if (Utils.hasText(resultColumns[2])) {
								poi.setLng(Double.parseDouble(resultColumns[2]));
							}
							return poi;
						}
					}, String.valueOf(lat+1.0),String.valueOf(lat-1.0),String.valueOf(lng+1.0),String.valueOf(lng-1.0));
			List<Poi> pois = rawResults.getResults();
			
			for (Poi poi : pois) {
				poi.setDistance(Utils.calcDistance(lat, lng, poi));
			}
			
			Collections.sort(pois, new Comparator<Poi>() {
				@Override
				public int compare(Poi p1, Poi p2) {
					double d1 = p1.getDistance();
					double d2 = p2.getDistance();
					return (d1==d2)?0:(d1<d2)?-1:1;
				}
			});

			result = new ArrayList<Integer>(pois.size());
			for (Poi poi : pois) {
				result.add(poi.getId());
			}
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}
	
	/**
	 * Returns map markers in the one-degree box, ordered by latitude north to south, with title,
	 * editor's choice flag, coordinates, address and zoom. No distance is computed here.
	 */
	private List<Poi> doFindPoiNearestForMap(double lat, double lng, boolean showAll) {
		List<Poi> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			final String sql = "select p.id, p.title, p.editorsChoice, p.lat, p.lng, p.address, p.zoom from m2_poi p where p.lat < ? and p.lat > ? and p.lng < ? and p.lng > ?"
								+ ((showAll)?"":" and p.editorsChoice = 1")
								+" order by p.lat desc";
			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							poi.setTitle(resultColumns[1]);
							poi.setEditorsChoice("1".equals(resultColumns[2]));
							if (Utils.hasText(resultColumns[3])) {
								poi.setLat(Double.parseDouble(resultColumns[3]));
							}
							if (Utils.hasText(resultColumns[4])) {
								poi.setLng(Double.parseDouble(resultColumns[4]));
							}
							poi.setAddress(resultColumns[5]);
							if (Utils.hasText(resultColumns[6])) {
								poi.setZoom(Double.parseDouble(resultColumns[6]));
							}
							return poi;
						}
					}, String.valueOf(lat+1.0),String.valueOf(lat-1.0),String.valueOf(lng+1.0),String.valueOf(lng-1.0));
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}


	/**
	 * Returns the destination's POIs with the fields a map marker needs, in the same editor's
	 * choice and title order as the list view.
	 */
	private List<Poi> doFindPoiForDestinationForMap(int destinationId, boolean showAll) {
		List<Poi> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			final String sql = "select p.id, p.title, p.editorsChoice, p.address, p.lat, p.lng, p.zoom from m2_poi p join m2_poi_destination pd on pd.poi_id = p.id"
								+" where pd.destination_id = ?"
								+ ((showAll)?"":" and p.editorsChoice = 1")
								+" order by p.editorsChoice desc, p.title";
			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							poi.setTitle(resultColumns[1]);
							poi.setEditorsChoice("1".equals(resultColumns[2]));
							poi.setAddress(resultColumns[3]);
							if (Utils.hasText(resultColumns[4])) {
								poi.setLat(Double.parseDouble(resultColumns[4]));
							}
							if (Utils.hasText(resultColumns[5])) {
								poi.setLng(Double.parseDouble(resultColumns[5]));
							}
							if (Utils.hasText(resultColumns[6])) {
								poi.setZoom(Double.parseDouble(resultColumns[6]));
							}

							return poi;
						}
					}, String.valueOf(destinationId));
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Returns the destination's POIs that fall in a one-degree box around the POI poiId. The
	 * reference POI is loaded first, because its coordinates supply the bounds.
	 */
	private List<Poi> doFindPoiForDestinationNearPoiForMap(int destinationId, int poiId, boolean showAll) {
		List<Poi> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			Poi p = poiDao.queryForId(poiId);
			final String sql = "select p.id, p.title, p.editorsChoice, p.address, p.lat, p.lng, p.zoom from m2_poi p join m2_poi_destination pd on pd.poi_id = p.id"
								+" where pd.destination_id = ? and p.lat < ? and p.lat > ? and p.lng < ? and p.lng > ?"
								+ ((showAll)?"":" and p.editorsChoice = 1")
								+" order by p.editorsChoice desc, p.title";
			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							poi.setTitle(resultColumns[1]);
							poi.setEditorsChoice("1".equals(resultColumns[2]));
							poi.setAddress(resultColumns[3]);
							if (Utils.hasText(resultColumns[4])) {
								poi.setLat(Double.parseDouble(resultColumns[4]));
							}
							if (Utils.hasText(resultColumns[5])) {
								poi.setLng(Double.parseDouble(resultColumns[5]));
							}
							if (Utils.hasText(resultColumns[6])) {
								poi.setZoom(Double.parseDouble(resultColumns[6]));
							}
							return poi;
						}
					}, String.valueOf(destinationId),String.valueOf(p.getLat()+1.0),String.valueOf(p.getLat()-1.0),String.valueOf(p.getLng()+1.0),String.valueOf(p.getLng()-1.0));
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Lists a destination's events, editor's choice first and then by title. Header markers are
	 * always inserted here, unlike the POI list where they depend on showAll.
	 */
	private List<Event> doFindEventsForDestination(int destinationId) {
		List<Event> result;
		try {
			final Dao<Event, Integer> eventDao= getHelper().getDao(Event.class);
			
			// The column aliases are unused; the mapper reads by position: 0 id, 1 title, 2-3
			// image, 4 destination title, 5 editor's choice, 6-7 thumb.
			final String sql = "select e.id e_id, e.title e_title, im.srcMd5 im_srcMd5, im.folderName im_folderName, d.title d_title, e.editorsChoice e_editorsChoice, th.srcMd5 th_srcMd5, th.folderName th_folderName from m2_event e"
					+ " left join m2_image im on e.image_id = im.id"
					+ " left join m2_image th on e.thumb_id = th.id"
					+ " join m2_destination d on e.destination_id = d.id"
					+ " where e.destination_id = ? order by e.editorsChoice desc, e.title";
			
			GenericRawResults<Event> rawResults = eventDao.queryRaw(sql,
					new RawRowMapper<Event>() {

						@Override
						public Event mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Event event = new Event();
							event.setId(Integer.parseInt(resultColumns[0]));
							event.setTitle(resultColumns[1]);
							if (resultColumns[2] != null) {
								event.setImage(new Image());
								event.getImage().setSrcMd5(resultColumns[2]);
								event.getImage().setFolderName(resultColumns[3]);
							}
							// Each event gets its own Destination holding only the title; nothing
							// is shared between rows here.
							event.setDestination(new Destination());
							event.getDestination().setTitle(resultColumns[4]);
							event.setEditorsChoice("1".equals(resultColumns[5]));
							if (resultColumns[6] != null) {
								event.setThumb(new Image());
								event.getThumb().setSrcMd5(resultColumns[6]);
								event.getThumb().setFolderName(resultColumns[7]);
							}
							return event;
						}
					}, String.valueOf(destinationId));
			result = new ArrayList<Event>();
			
			boolean editorChoiceAdded = false;
			boolean othersAdded = false;
			for (Event event : rawResults.getResults()) {
				if (!editorChoiceAdded && event.isEditorsChoice()) {
					editorChoiceAdded = true;
					result.add(Event.EDITOR_CHOICE);
				}
				if (!othersAdded && !event.isEditorsChoice()) {
					othersAdded = true;
					result.add(Event.OTHERS);
				}
				result.add(event);
			}
			
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Returns a route's points in position order, with title, description, distance, duration and
	 * the image of the linked POI.
	 */
	private List<RoutePoint> doFindRoutePoints(int routeId) {
		List<RoutePoint> results;
		try {
			Dao<RoutePoint, Integer> routePointDao = getHelper().getDao(RoutePoint.class);
			
			final String sql = "select p.id, p.title, p.description, p.distance, p.duration, im.srcMd5, im.folderName from m2_route_point p"
								+" left join m2_poi poi on p.poi_id = poi.id left join m2_image im on poi.image_id = im.id"
								+" where p.route_id = ?"
								+" order by p.position";
			
			GenericRawResults<RoutePoint> rawResults = routePointDao.queryRaw(sql,
					new RawRowMapper<RoutePoint>() {

						@Override
						public RoutePoint mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							RoutePoint routePoint = new RoutePoint();
							routePoint.setId(Integer.parseInt(resultColumns[0]));
							
							routePoint.setTitle(resultColumns[1]);
							routePoint.setDescription(resultColumns[2]);
							// A null or non-numeric distance throws while parsing and is
							// swallowed, leaving the field at its default; the same holds for
							// duration below.
							try {
								routePoint.setDistance(Double.parseDouble(resultColumns[3]));
							} catch (Exception e) {
								// do nothing
							}
							try {
								routePoint.setDuration(Double.parseDouble(resultColumns[4]));
							} catch (Exception e) {
								// do nothing
							}
							// A Poi is created only to carry the image, so a point whose POI has
							// no image, or that has no POI, has getPoi() unset.
							if (resultColumns[5] != null) {
								routePoint.setPoi(new Poi());
								routePoint.getPoi().setImage(new Image());
								routePoint.getPoi().getImage().setSrcMd5(resultColumns[5]);
								routePoint.getPoi().getImage().setFolderName(resultColumns[6]);
							}
							return routePoint;
						}
					}, String.valueOf(routeId));
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}
	
	/**
	 * Coordinates are returned in ascending id order, which is the only ordering the path relies
	 * on here.
	 */
	private List<RouteCoord> doFindRouteCoordsForMap(int routeId) {
		List<RouteCoord> results;
		try {
			Dao<RouteCoord, Integer> coordDao = getHelper().getDao(RouteCoord.class);
			QueryBuilder<RouteCoord, Integer> qb = coordDao.queryBuilder();
			qb.orderBy("id", true).where().eq("route_id", routeId);
			results = qb.query();	
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Returns route points for the map with POI id, address, coordinates and position. The SQL has
	 * no ORDER BY, so callers must use the parsed position to order them.
	 */
	private List<RoutePoint> doFindRoutePointsForMap(int routeId) {
		List<RoutePoint> results;
		try {
			Dao<RoutePoint, Integer> routePointDao = getHelper().getDao(RoutePoint.class);
			
			final String sql = "select p.id, p.title, p.poi_id, p.lat, p.lng, p.position, poi.address from m2_route_point p"
								+" left join m2_poi poi on poi.id = p.poi_id"
								+" where p.route_id = ? ";
			
			GenericRawResults<RoutePoint> rawResults = routePointDao.queryRaw(sql,
					new RawRowMapper<RoutePoint>() {

						@Override
						public RoutePoint mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							RoutePoint routePoint = new RoutePoint();
							routePoint.setId(Integer.parseInt(resultColumns[0]));
							routePoint.setTitle(resultColumns[1]);
							// A point linked to a POI gets a Poi holding only the id, plus the
							// address when it has text.
							if (resultColumns[2] != null) {
								routePoint.setPoi(new Poi(Integer.parseInt(resultColumns[2])));
								if (Utils.hasText(resultColumns[6])) {
									routePoint.getPoi().setAddress(resultColumns[6]);
								}
							}
							// One try guards all three values: if lat fails to parse, lng and
							// position are also left unset, and a failure on lng leaves position
							// unset.
							try {
								routePoint.setLat(Double.parseDouble(resultColumns[3]));
								routePoint.setLng(Double.parseDouble(resultColumns[4]));
								routePoint.setPosition(Integer.parseInt(resultColumns[5]));
							} catch (Exception e) {
								// do nothing
							}
							return routePoint;
						}
					}, String.valueOf(routeId));
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}
	
	/**
	 * Ids in position order, matching the order of doFindRoutePoints.
	 */
	private List<Integer> doFindRoutePointsForInfo(int routeId) {
		List<Integer> results = null;
		try {
			Dao<RoutePoint, Integer> routePointDao = getHelper().getDao(RoutePoint.class);
			
			final String sql = "select p.id from m2_route_point p"
								+" where p.route_id = ?"
								+" order by p.position";
			
			GenericRawResults<Integer> rawResults = routePointDao.queryRaw(sql,
					new RawRowMapper<Integer>() {

						@Override
						public Integer mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							return Integer.parseInt(resultColumns[0]);
						}
					}, String.valueOf(routeId));
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Lists a destination's routes by title with image and thumb. The inner join on m2_destination
	 * drops routes whose destination row does not exist.
	 */
	private List<Route> doFindRoutesForDestination(int destinationId) {
		List<Route> results;
		try {
			Dao<Route, Integer> routeDao = getHelper().getDao(Route.class);
			
			final String sql = "select r.id, r.title, im.srcMd5, im.folderName, th.srcMd5, th.folderName from m2_route r"
								+" left join m2_image im on r.image_id = im.id"
								+" left join m2_image th on r.thumb_id = th.id"
								+ " join m2_destination d on r.destination_id = d.id"
								+" where r.destination_id = ?"
								+" order by r.title";
			
			GenericRawResults<Route> rawResults = routeDao.queryRaw(sql,
					new RawRowMapper<Route>() {

						@Override
						public Route mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Route route = new Route();
							route.setId(Integer.parseInt(resultColumns[0]));
							route.setTitle(resultColumns[1]);
							if (resultColumns[2] != null) {
								route.setImage(new Image());
								route.getImage().setSrcMd5(resultColumns[2]);
								route.getImage().setFolderName(resultColumns[3]);
							}
							if (resultColumns[4] != null) {
								route.setThumb(new Image());
								route.getThumb().setSrcMd5(resultColumns[4]);
								route.getThumb().setFolderName(resultColumns[5]);
							}
							return route;
						}
					}, String.valueOf(destinationId));
			results = rawResults.getResults();

		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Maps route id to the number of its points for every route of the destination. Routes with no
	 * points have no entry, so get returns null for them, not 0. Example: rows (7,4) and (9,2)
	 * give {7:4, 9:2}.
	 */
	private SparseArray<Integer> doFindRoutePointsCountForDestination(int destinationId) {
		SparseArray<Integer> result;
		try {
			result = new SparseArray<Integer>();
			// The anonymous mapper needs a final reference, so it writes through this alias into
			// the same array that is returned.
			final SparseArray<Integer> counts = result;
			Dao<Route, Integer> routeDao = getHelper().getDao(Route.class);
			
			final String sql = "select rp.route_id, count(*) from m2_route_point rp"
								+" join m2_route r on r.id = rp.route_id"
								+" where r.destination_id = ?"
								+" group by rp.route_id";
			
			// the mapper fills the counts per route; the mapped rows themselves are not used
			GenericRawResults<Object> rawResults = routeDao.queryRaw(sql, 
					new RawRowMapper<Object>() {
						@Override
						public Object mapRow(String[] cols, String[] vals) throws SQLException {
							int routeId = Integer.parseInt(vals[0]);
							int count = Integer.parseInt(vals[1]);
							counts.put(routeId, count);
							return 1;
						}
					}, String.valueOf(destinationId));
			// The return value is discarded; the call is still needed because it reads every row
			// and so drives the mapper that fills the counts.
			rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			// On failure a fresh empty array replaces any counts already filled, so callers never
			// get a partial result.
			result = new SparseArray<Integer>();
		}
		return result;
	}


	/**
	 * Route ids ordered by title, matching doFindRoutesForDestination except that no destination
	 * join is made here.
	 */
	private List<Integer> doFindRoutesForDestinationForInfo(int destinationId) {
		List<Integer> results;
		try {
			Dao<Route, Integer> routeDao = getHelper().getDao(Route.class);
			
			final String sql = "select r.id from m2_route r"
								+" where r.destination_id = ?"
								+" order by r.title";
			
			GenericRawResults<Integer> rawResults = routeDao.queryRaw(sql,
					new RawRowMapper<Integer>() {

						@Override
						public Integer mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							return Integer.parseInt(resultColumns[0]);
						}
					}, String.valueOf(destinationId));
			results = rawResults.getResults();

		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Event ids in the same order as doFindEventsForDestination, but without its header markers,
	 * so indexes in the two lists differ.
	 */
	private List<Integer> doFindEventsForDestinationForInfo(int destinationId) {
		List<Integer> results;
		try {
			final Dao<Event, Integer> eventDao= getHelper().getDao(Event.class);
			
			final String sql = "select e.id from m2_event e"
					+ " where e.destination_id = ? order by e.editorsChoice desc, e.title";
			
			GenericRawResults<Integer> rawResults = eventDao.queryRaw(sql,
					new RawRowMapper<Integer>() {
						@Override
						public Integer mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							return Integer.parseInt(resultColumns[0]);
						}
					}, String.valueOf(destinationId));
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	
	/**
	 * Returns the event's destination rows sorted by title.
	 */
	private List<EventDestination> doFindEventDestinations(int eventId) {
		List<EventDestination> result;
		try {
			Dao<EventDestination, Integer> itemDao = getHelper().getDao(EventDestination.class);
			
			QueryBuilder<EventDestination, Integer> qb = itemDao.queryBuilder();
			qb.where().eq("event_id", eventId);
			qb.orderBy("title", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Returns intervals ordered by start date, with equal start dates ordered by end date.
	 */
	private List<EventInterval> doFindEventIntervals(int eventId) {
		List<EventInterval> result;
		try {
			Dao<EventInterval, Integer> itemDao = getHelper().getDao(EventInterval.class);
			
			QueryBuilder<EventInterval, Integer> qb = itemDao.queryBuilder();
			qb.where().eq("event_id", eventId);
			qb.orderBy("sinceDate", true);
			qb.orderBy("untilDate", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	private List<Info> doFindInfos(int destintionId) {
		List<Info> result;
		try {
			Dao<Info, Integer> itemDao = getHelper().getDao(Info.class);
			
			QueryBuilder<Info, Integer> qb = itemDao.queryBuilder();
			qb.where().eq("destination_id", destintionId);
			qb.orderBy("title", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Visas are ordered by their type column, not by title.
	 */
	private List<Visa> doFindVisas(int destintionId) {
		List<Visa> result;
		try {
			Dao<Visa, Integer> itemDao = getHelper().getDao(Visa.class);
			
			QueryBuilder<Visa, Integer> qb = itemDao.queryBuilder();
			qb.where().eq("destination_id", destintionId);
			qb.orderBy("type", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}
	
	private List<VisaItem> doFindVisaItems(int visaId) {
		List<VisaItem> result;
		try {
			Dao<VisaItem, Integer> itemDao = getHelper().getDao(VisaItem.class);
			
			QueryBuilder<VisaItem, Integer> qb = itemDao.queryBuilder();
			qb.where().eq("visa_id", visaId);
			qb.orderBy("id", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Runs the same query as doFindVisaItems; both return items in id order.
	 */
	private List<VisaItem> doFindVisaItemsWithState(int visaId) {
		List<VisaItem> result;
		try {
			Dao<VisaItem, Integer> itemDao = getHelper().getDao(VisaItem.class);
			
			QueryBuilder<VisaItem, Integer> qb = itemDao.queryBuilder();
			qb.where().eq("visa_id", visaId);
			qb.orderBy("id", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	private List<Phrasebook> doFindPhrasebooks() {
		List<Phrasebook> result;
		try {
			Dao<Phrasebook, Integer> phrasebookDao = getHelper().getDao(Phrasebook.class);
			
			QueryBuilder<Phrasebook, Integer> qb = phrasebookDao.queryBuilder();
			qb.orderBy("name", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	private PhrasebookCategory doFindPhrasebookCategory(int categoryId) {
		PhrasebookCategory result;
		try {
			Dao<PhrasebookCategory, Integer> phrasebookCategoryDao = getHelper().getDao(PhrasebookCategory.class);
			
			result = phrasebookCategoryDao.queryForId(categoryId);
		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}

	private Phrasebook doFindPhrasebook(int phrasebookId) {
		Phrasebook result;
		try {
			Dao<Phrasebook, Integer> phrasebookDao = getHelper().getDao(Phrasebook.class);
			
			result = phrasebookDao.queryForId(phrasebookId);
		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns only categories that have at least one item in the given phrasebook, ordered by
	 * name; each category holds just id and name.
	 */
	private List<PhrasebookCategory> doFindPhrasebookCategories(int phrasebookId) {
		List<PhrasebookCategory> results;
		try {
			Dao<PhrasebookCategory, Integer> dao = getHelper().getDao(PhrasebookCategory.class);
			
			final String sql = "select c.id, c.name from m2_phrasebook_category c"
								+" where exists"
								+" (select id from m2_phrasebook_item i where i.category_id = c.id and i.phrasebook_id = ?)"
								+" order by c.name";
			
			GenericRawResults<PhrasebookCategory> rawResults = dao.queryRaw(sql,
					new RawRowMapper<PhrasebookCategory>() {

						@Override
						public PhrasebookCategory mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							PhrasebookCategory category = new PhrasebookCategory();
							category.setId(Integer.parseInt(resultColumns[0]));
							category.setName(resultColumns[1]);
							return category;
						}
					}, String.valueOf(phrasebookId));
			
			results = rawResults.getResults();

		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Items must match both the category and the phrasebook, and are ordered by the russian
	 * column.
	 */
	private List<PhrasebookItem> doFindPhrasebookItems(int phrasebookId, int categoryId) {
		List<PhrasebookItem> result;
		try {
			Dao<PhrasebookItem, Integer> itemDao = getHelper().getDao(PhrasebookItem.class);
			
			QueryBuilder<PhrasebookItem, Integer> qb = itemDao.queryBuilder();
			qb.where().eq("category_id", categoryId).and().eq("phrasebook_id", phrasebookId);
			qb.orderBy("russian", true);
			
			result = qb.query();
		} catch (SQLException x) {
			Log.e(x);
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Refreshes the item's phrasebook so the caller can read its fields and not only its id; null
	 * when the item is absent.
	 */
	private PhrasebookItem doFindPhrasebookItem(int phrasebookItemId) {
		PhrasebookItem result;
		try {
			Dao<Phrasebook, Integer> phrasebookDao = getHelper().getDao(Phrasebook.class);
			Dao<PhrasebookItem, Integer> itemDao = getHelper().getDao(PhrasebookItem.class);
			
			result = itemDao.queryForId(phrasebookItemId);
			if (result != null) {
				phrasebookDao.refresh(result.getPhrasebook());
			}
		} catch (SQLException x) {
			Log.e(x);
			result = null;
		}
		return result;
	}

	/**
	 * Searches POI titles with a pattern already lowercased and wrapped by doFind, at most 100
	 * results, within active destinations only. A destinationId of -1 searches everywhere;
	 * otherwise the POI must be linked to that destination.
	 */
	private List<Poi> doFindPois(int destinationId, String pattern) {
		final SparseArray<Destination> map = new SparseArray<Destination>();
		List<Poi> results;
		try {
			Dao<Poi, Integer> poiDao = getHelper().getDao(Poi.class);
			
			String sql = "select p.id, p.title, d.id, d.title from m2_poi p join m2_destination d on d.id = p.destination_id where d.active=1 and p.titleLower like ?"
					+ ((destinationId == -1)?"":(" and exists (select pd.id from m2_poi_destination pd where pd.poi_id = p.id and pd.destination_id = "+destinationId+")"))
					+ " order by p.title limit 100";

			GenericRawResults<Poi> rawResults = poiDao.queryRaw(sql,
					new RawRowMapper<Poi>() {

						@Override
						public Poi mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Poi poi = new Poi();
							poi.setId(Integer.parseInt(resultColumns[0]));
							poi.setTitle(resultColumns[1]);
							int id = Integer.parseInt(resultColumns[2]);
							Destination destination = map.get(id);
							if (destination == null) {
								destination = new Destination();
								destination.setId(id);
								destination.setTitle(resultColumns[3]);
								map.put(id, destination);
							}
							poi.setDestination(destination);
							return poi;
						}
					}, pattern);
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Searches active destinations by lowercase title, returning at most 100 ordered by title. The
	 * query runs through the event DAO, but the mapper builds Destination objects, so the DAO type
	 * has no effect on the result.
	 */
	private List<Destination> doFindDestinations(String pattern) {
		final SparseArray<Destination> map = new SparseArray<Destination>();
		List<Destination> results;
		try {
			Dao<Event, Integer> eventDao = getHelper().getDao(Event.class);
			
			String sql = "select d.id, d.title, p.id, p.title from m2_destination d left join m2_destination p on d.parent_id = p.id where d.active=1 and d.titleLower like ? order by d.title limit 100";
			GenericRawResults<Destination> rawResults = eventDao.queryRaw(sql,
					new RawRowMapper<Destination>() {

						@Override
						public Destination mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Destination destination = new Destination();
							destination.setId(Integer.parseInt(resultColumns[0]));
							destination.setTitle(resultColumns[1]);
							// A root destination has no parent row, so the parent columns are null
							// and no parent is set. A parent object carries only the title and is
							// shared by siblings within this call.
							if (Utils.hasText(resultColumns[2])) {
								int id = Integer.parseInt(resultColumns[2]);
								Destination parent = map.get(id);
								if (parent == null) {
									parent = new Destination();
									parent.setTitle(resultColumns[3]);
									map.put(id, parent);
								}
								destination.setParent(parent);
							}
							return destination;
						}
					}, pattern);
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Searches event titles, at most 100; -1 searches all destinations, otherwise only events of
	 * that destination. Destinations are shared per id as in the POI searches.
	 */
	private List<Event> doFindEvents(int destinationId, String pattern) {
		final SparseArray<Destination> map = new SparseArray<Destination>();
		List<Event> results;
		try {
			Dao<Destination, Integer> destinationDao = getHelper().getDao(Destination.class);
			
			String sql = "select e.id, e.title, d.id, d.title from m2_event e join m2_destination d on d.id = e.destination_id where d.active=1 and e.titleLower like ?"
					+ ((destinationId == -1)?"":(" and e.destination_id = "+destinationId))
					+ " order by e.title limit 100";

			GenericRawResults<Event> rawResults = destinationDao.queryRaw(sql,
					new RawRowMapper<Event>() {

						@Override
						public Event mapRow(String[] columnNames,
								String[] resultColumns) throws SQLException {
							Event event = new Event();
							event.setId(Integer.parseInt(resultColumns[0]));
							event.setTitle(resultColumns[1]);
							
							int id = Integer.parseInt(resultColumns[2]);
							Destination destination = map.get(id);
							if (destination == null) {
								destination = new Destination();
								destination.setId(id);
								destination.setTitle(resultColumns[3]);
								map.put(id, destination);
							}
							event.setDestination(destination);
							return event;
						}
					}, pattern);
			results = rawResults.getResults();
		} catch (SQLException x) {
			Log.e(x);
			results = Collections.emptyList();
		}
		return results;
	}

	/**
	 * Combined search: destinations first (only when destinationId is -1), then POIs, then events,
	 * each capped at 100 by its own query. A one-character pattern becomes a prefix match, a
	 * longer one a substring match. Example: "A" gives "a%", "Par" gives "%par%". A pattern that
	 * Utils.hasText rejects gives an empty list.
	 */
	private List<SearchResult> doFind(int destinationId, boolean searchPois, boolean searchEvents, String pattern) {
		List<SearchResult> result;
		if (Utils.hasText(pattern)) {
			pattern = pattern.toLowerCase();
			if (pattern.length() < 2) {
				pattern += "%";
			} else {
				pattern = "%"+pattern+"%";
			}
			
			result = new ArrayList<SearchResult>();
			if (destinationId == -1) {
				result.addAll(doFindDestinations(pattern));
			}
			if (searchPois) {
				result.addAll(doFindPois(destinationId, pattern));
			}
			if (searchEvents) {
				result.addAll(doFindEvents(destinationId, pattern));
			}
		} else {
			result = Collections.emptyList();
		}
		return result;
	}
	
	/**
	 * Clears the destination's map state (last-modified date, loaded and needs-update flags) and
	 * writes the row back.
	 */
	private void doResetMapLoaded(int destinationId) {
		try {
			Dao<Destination, Integer> destinationDao = getHelper().getDao(Destination.class);
			Destination d = destinationDao.queryForId(destinationId);
			d.setMapLastModifiedDate(null);
			d.setMapLoaded(false);
			d.setMapNeedToUpdate(false);
			destinationDao.update(d);
		} catch (SQLException x) {
			Log.e(x);
		}
	}
	
	/**
	 * Returns the shared local binder; clients cast it to DaoBinder and call it in-process.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	/**
	 * Each method delegates to the matching do-method and runs synchronously on the caller's
	 * thread, so long queries block whichever thread calls them.
	 */
	public class DaoBinder extends Binder {

		public void resetMapLoaded(int destinationId) {
			doResetMapLoaded(destinationId);
		}
		
		public boolean hasRoutes(int destinationId) {
			return doHasRoutes(destinationId);
		}
		
		public boolean hasEvents(int destinationId) {
			return doHasEvents(destinationId);
		}

		public boolean hasPoi(int destinationId) {
			return doHasPoi(destinationId);
		}
		
		public boolean hasGallery(int destinationId) {
			return doHasGallery(destinationId);
		}

		public boolean hasInfo(int destinationId) {
			return doHasInfo(destinationId);
		}

		public List<Destination> findRootDestinations(boolean all) {
			return doFindRootDestinations(all);
		}

		public List<Integer> findPoiForDestinationForInfo(int destinationId, boolean showAll) {
			return doFindPoiForDestinationForInfo(destinationId, showAll);
		}
		
		public List<Poi> findPoiForDestination(int destinationId, boolean showAll, String searchText) {
			return doFindPoiForDestination(destinationId, showAll, searchText);
		}
		
		public List<Poi> findFavoritePois(String searchText) {
			return doFindFavoritePois(searchText);
		}
		
		public List<Integer> findPoiNearestForInfo(double lat, double lng, boolean showAll) {
			return doFindPoiNearestForInfo(lat, lng, showAll);
		}
		
		public List<Poi> findPoiNearest(double lat, double lng, boolean showAll, String searchText) {
			return doFindPoiNearest(lat, lng, showAll, searchText);
		}
		
		public List<Poi> findPoiNearestForMap(double lat, double lng, boolean showAll) {
			return doFindPoiNearestForMap(lat, lng, showAll);
		}

		public List<Poi> findPoiForDestinationForMap(int destinationId, boolean showAll) {
			return doFindPoiForDestinationForMap(destinationId, showAll);
		}
		public List<Poi> findPoiForDestinationNearPoiForMap(int destinationId, int poiId, boolean showAll) {
			return doFindPoiForDestinationNearPoiForMap(destinationId, poiId, showAll);
		}

		public List<Event> findEventsForDestination(int destinationId) {
			return doFindEventsForDestination(destinationId);
		}

		public Route findRoute(int routeId) {
			return doFindRoute(routeId);
		}

		public List<Route> findRoutesForDestination(int destinationId) {
			return doFindRoutesForDestination(destinationId);
		}
		
		public SparseArray<Integer> findRoutePointsCountForDestination(int destinationId) {
			return doFindRoutePointsCountForDestination(destinationId);
		}
		
		public List<RoutePoint> findRoutePoints(int routeId) {
			return doFindRoutePoints(routeId);
		}

		public List<RouteCoord> findRouteCoordsForMap(int routeId) {
			return doFindRouteCoordsForMap(routeId);
		}

		
		public List<RoutePoint> findRoutePointsForMap(int routeId) {
			return doFindRoutePointsForMap(routeId);
		}
		
		public RoutePoint findRoutePoint(int routePointId) {
			return doFindRoutePoint(routePointId);
		}

		public List<Integer> findRoutePointsForInfo(int routeId) {
			return doFindRoutePointsForInfo(routeId);
		}
		
		public List<Integer> findRoutesForDestinationForInfo(int destinationId) {
			return doFindRoutesForDestinationForInfo(destinationId);
		}

		public List<Integer> findEventsForDestinationForInfo(int destinationId) {
			return doFindEventsForDestinationForInfo(destinationId);
		}

		
		public List<Destination> findDestinations(int parentId) {
			return doFindDestinations(parentId);
		}
		
		public List<Integer> findDestinationsForInfo(int destinationId, boolean all) {
			return doFindDestinationsForInfo(destinationId, all);
		}
		
		public Destination findDestination(int destinationId) {
			return doFindDestination(destinationId);
		}
		
		public List<Image> findImagesForDestination(int destinationId, int limit) {
			return doFindImagesForDestination(destinationId, limit);
		}

		/**
		 * Passes -1, the value for "no limit", so the whole gallery is returned.
		 */
		public List<Image> findImagesForDestination(int destinationId) {
			return doFindImagesForDestination(destinationId, -1);
		}
		
		/**
		 * Passes -1 so the whole POI gallery is returned.
		 */
		public List<Image> findImagesForPoi(int poiId) {
			return doFindImagesForPoi(poiId, -1);
		}
		
		public List<Image> findImagesForPoi(int poiId, int limit) {
			return doFindImagesForPoi(poiId, limit);
		}
		
		public Poi findPoi(int poiId) {
			return doFindPoi(poiId);
		}

		public boolean isPoiFavorite(String stringId) {
			return doIsPoiFavorite(stringId);
		}
		
		/**
		 * Returns the state after the toggle: true means the POI is now a favorite.
		 */
		public boolean togglePoiFavorite(String stringId) {
			return doTogglePoiFavorite(stringId);
		}
		
		public Event findEvent(int eventId) {
			return doFindEvent(eventId);
		}

		public List<Info> findInfos(int destinationId) {
			return doFindInfos(destinationId);
		}

		public List<Visa> findVisas(int destinationId) {
			return doFindVisas(destinationId);
		}

		public List<VisaItem> findVisaItems(int visaId) {
			return doFindVisaItems(visaId);
		}

		public List<VisaItem> findVisaItemsWithState(int visaId) {
			return doFindVisaItemsWithState(visaId);
		}

		public List<EventDestination> findEventDestinations(int eventId) {
			return doFindEventDestinations(eventId);
		}

		public List<EventInterval> findEventIntervals(int eventId) {
			return doFindEventIntervals(eventId);
		}
		
		public List<Phrasebook> findPhrasebooks() {
			return doFindPhrasebooks();
		}
		
		public List<PhrasebookCategory> findPhrasebookCategories(int phrasebookId) {
			return doFindPhrasebookCategories(phrasebookId);
		}

		public Phrasebook findPhrasebook(int phrasebookId) {
			return doFindPhrasebook(phrasebookId);
		}
		
		public PhrasebookCategory findPhrasebookCategory(int categoryId) {
			return doFindPhrasebookCategory(categoryId);
		}

		public List<PhrasebookItem> findPhrasebookItems(int phrasebookId, int categoryId) {
			return doFindPhrasebookItems(phrasebookId, categoryId);
		}

		public PhrasebookItem findPhrasebookItem(int phrasebookItemId) {
			return doFindPhrasebookItem(phrasebookItemId);
		}
		
		/**
		 * The pattern is raw user text; doFind lowercases and wraps it, so callers must not add
		 * wildcards themselves.
		 */
		public List<SearchResult> find(int destinationId, boolean searchPois, boolean searchEvents, String pattern) {
			return doFind(destinationId, searchPois, searchEvents, pattern);
		}
	}
}
