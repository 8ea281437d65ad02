/*
 * Builds and rebuilds the app's SQLite schema from ORMLite-mapped classes. onCreate creates one
 * table for each of 24 entity classes, and onUpgrade drops and recreates those same tables when
 * the stored version is 209 or lower. That discards every stored row, so the schema is reset
 * rather than migrated. createM2Tables and dropM2Tables list the same classes in the same order,
 * and both turn SQLException into an unchecked RuntimeException. A table added to one list must
 * also be added to the other, or it will survive a rebuild or never be created.
 */
package com.syrivan.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.syrivan.bo.Category;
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
import com.syrivan.bo.PoiCategory;
import com.syrivan.bo.PoiDestination;
import com.syrivan.bo.PoiImage;
import com.syrivan.bo.Route;
import com.syrivan.bo.RouteCoord;
import com.syrivan.bo.RoutePoint;
import com.syrivan.bo.User;
import com.syrivan.bo.Visa;
import com.syrivan.bo.VisaItem;
import com.syrivan.bo.VisaItemState;

import java.sql.SQLException;

public class OrmLiteDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this number makes Android call onUpgrade with the stored version as oldVersion. With
	 * the current check, only installs at 209 or below are rebuilt. An install already at 210 that
	 * moves to 211 would keep its tables unchanged.
	 */
	private static final int DATABASE_VERSION = 210;

	public OrmLiteDatabaseHelper(Context context) {
		// The database file name comes from Utils.getDatabaseFileName, and passing null as the
		// cursor factory keeps SQLite's default cursor.
		super(context, Utils.getDatabaseFileName(context, false), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// On a fresh install no tables exist yet, so creating them all cannot collide with
		// existing ones.
		createM2Tables(database, connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Example: a device at version 205 updating to 210 gives 205 <= 209, so all 24 tables are
		// dropped and recreated empty, including Favorite and User rows. Dropping must come first
		// because createTable fails on a table that already exists.
		if (oldVersion <= 209) {
			dropM2Tables(database, connectionSource);
			createM2Tables(database, connectionSource);
		}
	}

	/**
	 * TableUtils.createTable without the if-not-exists variant throws SQLException for an existing
	 * table. The loop stops at the first failure, so later classes in the list are not created.
	 */
	private void createM2Tables(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, Destination.class);
			TableUtils.createTable(connectionSource, DestinationImage.class);
			TableUtils.createTable(connectionSource, Event.class);
			TableUtils.createTable(connectionSource, EventDestination.class);
			TableUtils.createTable(connectionSource, EventInterval.class);
			TableUtils.createTable(connectionSource, Image.class);
			TableUtils.createTable(connectionSource, Info.class);
			TableUtils.createTable(connectionSource, Poi.class);
			TableUtils.createTable(connectionSource, PoiCategory.class);
			TableUtils.createTable(connectionSource, PoiImage.class);
			TableUtils.createTable(connectionSource, PoiDestination.class);
			TableUtils.createTable(connectionSource, Phrasebook.class);
			TableUtils.createTable(connectionSource, PhrasebookItem.class);
			TableUtils.createTable(connectionSource, PhrasebookCategory.class);
			TableUtils.createTable(connectionSource, Route.class);
			TableUtils.createTable(connectionSource, RoutePoint.class);
			TableUtils.createTable(connectionSource, RouteCoord.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Favorite.class);
			TableUtils.createTable(connectionSource, Visa.class);
			TableUtils.createTable(connectionSource, VisaItem.class);
			TableUtils.createTable(connectionSource, VisaItemState.class);
			TableUtils.createTable(connectionSource, DestinationLink.class);
		} catch (SQLException e) {
			// Wrapping in RuntimeException lets the failure escape onCreate and onUpgrade, whose
			// signatures allow no checked exceptions, so opening the database fails instead of
			// continuing with a partial schema.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passing true as ignoreErrors makes ORMLite swallow drop errors, such as a table that was
	 * never created. A partially built schema can therefore still be cleared in full before
	 * recreation.
	 */
	private void dropM2Tables(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.dropTable(connectionSource, Category.class, true);
			TableUtils.dropTable(connectionSource, Destination.class, true);
			TableUtils.dropTable(connectionSource, DestinationImage.class, true);
			TableUtils.dropTable(connectionSource, Event.class, true);
			TableUtils.dropTable(connectionSource, EventDestination.class, true);
			TableUtils.dropTable(connectionSource, EventInterval.class, true);
			TableUtils.dropTable(connectionSource, Image.class, true);
			TableUtils.dropTable(connectionSource, Info.class, true);
			TableUtils.dropTable(connectionSource, Poi.class, true);
			TableUtils.dropTable(connectionSource, PoiCategory.class, true);
			TableUtils.dropTable(connectionSource, PoiImage.class, true);
			TableUtils.dropTable(connectionSource, PoiDestination.class, true);
			TableUtils.dropTable(connectionSource, Phrasebook.class, true);
			TableUtils.dropTable(connectionSource, PhrasebookItem.class, true);
			TableUtils.dropTable(connectionSource, PhrasebookCategory.class, true);
			TableUtils.dropTable(connectionSource, Route.class, true);
			TableUtils.dropTable(connectionSource, RoutePoint.class, true);
			TableUtils.dropTable(connectionSource, RouteCoord.class, true);
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Favorite.class, true);
			TableUtils.dropTable(connectionSource, Visa.class, true);
			TableUtils.dropTable(connectionSource, VisaItem.class, true);
			TableUtils.dropTable(connectionSource, VisaItemState.class, true);
			TableUtils.dropTable(connectionSource, DestinationLink.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
}
