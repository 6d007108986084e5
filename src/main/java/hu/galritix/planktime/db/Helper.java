/*
 * Stores workout exercises and their ordered items in a local SQLite database, plus a small
 * name/value parameter table, and seeds preset workouts when the database is created or upgraded.
 * Saving an exercise first builds a readable summary (genName) from its rounds and items, then
 * inserts or updates the exercise row and replaces all of its item rows inside one transaction.
 * Each insert may first evict one old exercise so the table stays at MAX_EXERCISE_COUNT rows; the
 * eviction order comes from the lastUsing date and use counter kept by updateExerciseUsing. Enum
 * fields are written by name() and read back with valueOf, so both directions must stay in step.
 */
package hu.galritix.planktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.galritix.planktime.R;
import hu.galritix.planktime.model.Exercise;
import hu.galritix.planktime.model.Item;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Public methods open the database themselves, while methods that take a SQLiteDatabase reuse the
 * caller's handle so they can run inside onCreate, onUpgrade or an already open transaction.
 */
public class Helper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "PlankTime.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version on the
	 * next open.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Used only to load localized names for the preset exercises and their items.
	 */
	private Context context;
	/**
	 * Cap on stored exercises; insertExercise evicts one row when the count has reached it.
	 */
	private final int MAX_EXERCISE_COUNT = 100;
	
	public Helper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE exercises (id INTEGER PRIMARY KEY, " +
				"name TEXT, " +
				"genName TEXT, " +
				"restBefore INTEGER, " +
				"round INTEGER, " +
				"restAfter INTEGER, " +
				"restBeforeDisplayType TEXT, " +
				"displayType TEXT, " +
				"restAfterDisplayType TEXT, " +
				"restBeforeDir TEXT, " +
				"restAfterDir TEXT, " +
				"counter INTEGER, " +
				"lastUsing TEXT)");
		
		// Items point to their exercise by exerciseId only; deleting an exercise relies on
		// deleteAllItem to remove them.
		db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY, " +
				"exerciseId INTEGER, " +
				"duration INTEGER, " +
				"rest INTEGER, " +
				"round INTEGER, " +
				"displayType TEXT, " +
				"restDisplayType TEXT, " +
				"dir TEXT, " +
				"restDir TEXT, " +
				"name TEXT, " +
				"nameTTS INTEGER DEFAULT 0, " +
				"durTTSSec INTEGER DEFAULT 0, " + 
				"restTTSSec INTEGER DEFAULT 0)");
		
		// name is the primary key, so each parameter holds one value and refreshParam must choose
		// update or insert.
		db.execSQL("CREATE TABLE params(name TEXT PRIMARY KEY, value TEXT)");
		
		// The reps columns are added by ALTER here too, so new and upgraded databases get the same
		// schema from the same step, and this must run before seeding because insertItem writes
		// reps and repsTTS.
		addRepsToItem(db);
		create5MinPlank(db);
		createTabata(db);
		createAbsOfSteel(db);
	}

	/**
	 * From version 1 Tabata is only added if missing. The reps columns are added first, since
	 * insertItem writes them for the items of Tabata and of createAbsOfSteel.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases fall through so every later upgrade step is applied as well
		switch (oldVersion) {
			case 1:
			case 2:
				addRepsToItem(db);
				// Only version 1 databases get the Tabata check; version 2 ones go on straight to
				// the Abs of Steel seed.
				if (oldVersion == 1)
					createTabataIfNoExist(db);
			case 3:
				createAbsOfSteel(db);
		}
	}
	
	private void addRepsToItem(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE items ADD COLUMN reps INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE items ADD COLUMN repsTTS INTEGER DEFAULT 0");
	}
	
	/**
	 * Eight timed items of 60, 30, 30, 30, 30, 30, 30 and 60 seconds, which add up to 300 seconds;
	 * each announces its name and speaks at 15 seconds.
	 */
	private void create5MinPlank(SQLiteDatabase db) {
		Exercise ex = new Exercise();
		ex.setName(context.getString(R.string.exercise_5min_plank_name));
		
		Item item;
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_full_plank));
		item.setDuration(60);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
				
		item = new Item();
		item.setName(context.getString(R.string.exercise_elbow_plank));
		item.setDuration(30);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_raised_right_leg_plank));
		item.setDuration(30);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_raised_left_leg_plank));
		item.setDuration(30);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_right_side_plank));
		item.setDuration(30);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_left_side_plank));
		item.setDuration(30);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_full_plank));
		item.setDuration(30);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_elbow_plank));
		item.setDuration(60);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		// genName is built before insertion so the stored summary matches the seeded items.
		ex.setGenName(generateName(ex));
		insertExercise(ex, db);
	}
	
	private void createTabata(SQLiteDatabase db) {
		Exercise ex = new Exercise();
		ex.setName(context.getString(R.string.exercise_tabata_name));
		
		Item item;
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_ultra_intense));
		item.setDuration(20);
		item.setRest(10);
		item.setNameTTS(true);
		ex.getItems().add(item);

		// The whole single-item sequence repeats 8 times, with 10 seconds of rest after the
		// exercise.
		ex.setRound(8);
		ex.setRestAfter(10);
		
		ex.setGenName(generateName(ex));
		insertExercise(ex, db);
	}
	
	private void createTabataIfNoExist(SQLiteDatabase db) {
		Cursor exCursor = null;
		try {
			// Both sides are upper-cased, so the match ignores case; it compares against the name
			// in the current locale's resources.
			exCursor = db.rawQuery("SELECT id FROM Exercises WHERE UPPER(name) = ?", new String[] { context.getString(R.string.exercise_tabata_name).toUpperCase() });
			exCursor.moveToFirst();
			// The count alone decides; moveToFirst has no effect on it.
			if (exCursor.getCount() == 0) {
				createTabata(db);
			}
		} finally {
			if (exCursor != null && !exCursor.isClosed())
				exCursor.close();
		}
	}
	
	/**
	 * Repeated 3 times; all items are counted in reps except the 30-second elbow plank.
	 */
	private void createAbsOfSteel(SQLiteDatabase db) {
		Exercise ex = new Exercise();
		ex.setName(context.getString(R.string.exercise_abs_of_steel));
		
		ex.setRound(3);
		
		Item item;

		item = new Item();
		item.setName(context.getString(R.string.exercise_sit_ups));
		item.setReps(10);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_flutter_kicks));
		item.setReps(10);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_leg_raises));
		item.setReps(10);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_air_bike_crunches));
		item.setReps(10);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_knee_crunches));
		item.setReps(10);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_crunck_kicks));
		item.setReps(10);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_plank_arm_raises));
		item.setReps(10);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_elbow_plank));
		item.setDuration(30);
		item.setDurTTSSec(15);
		item.setNameTTS(true);
		ex.getItems().add(item);
		
		item = new Item();
		item.setName(context.getString(R.string.exercise_body_saw));
		item.setReps(10);
		// The 120-second rest follows the last item, so it comes between the rounds.
		item.setRest(120);
		item.setNameTTS(true);
		ex.getItems().add(item);
				
		// With item rounds not above 1 this yields "3 * [10x <sit ups>, 10x <flutter kicks>, …,
		// 30s <elbow plank>, 10x <body saw>, 120s R.]".
		ex.setGenName(generateName(ex));
		insertExercise(ex, db);
	}
	
	/**
	 * Updates when the exercise already has a positive id and inserts otherwise; either way the
	 * returned id is the exercise's row id.
	 */
	public long saveExercise(Exercise ex) {
		long id;
		
		ex.setGenName(generateName(ex));
		
		SQLiteDatabase db = getWritableDatabase();
		
		if (ex.getId() > 0) {
			id = updateExercise(ex, db);
		} else {
			id = insertExercise(ex, db);
		}
		
		return id;
	}
	
	/**
	 * Builds the summary from rounds, reps or seconds, names and rests. Example: round 8 and one
	 * item with duration 20, rest 10, round 1 and name "X" gives "8 * [20s X, 10s R.]".
	 */
	private String generateName(Exercise ex) {
		String name = "";
		if (ex.getRound() > 1)
			name += ex.getRound() + " * [";
		
		for (Item item : ex.getItems()) {
			String itemName = "";
			// Every item that does not equal the first one gets a leading ", ".
			if (!item.equals(ex.getItems().get(0))) {
				itemName += ", ";
			}
			
			if (item.getRound() > 1) {
				itemName += item.getRound() + " * (";
			}
			
			// Reps win over duration: an item with reps 10 shows "10x" even if it also has a
			// duration.
			if (item.getReps() > 0) {
				itemName += item.getReps() + "x";
			} else {
				itemName += item.getDuration() + "s";
			}
			
			if (item.getName() != null && item.getName().length() > 0) {
				itemName += " " + item.getName();
			}
			
			if (item.getRest() > 0) {
				// Rest is appended inside the item's own parentheses, so with item round 2 it
				// reads "2 * (30s X, 10s R.)".
				itemName += ", " + String.valueOf(item.getRest()) + "s R.";
			}
			
			if (item.getRound() > 1) {
				itemName += ")";
			}
			
			name += itemName;
		}
		
		if (ex.getRound() > 1)
			name += "]";
		
		return name;
	}
	
	/**
	 * Evicts at most one exercise, then inserts the exercise and its items in one transaction and
	 * writes the new id back into ex.
	 */
	private long insertExercise(Exercise ex, SQLiteDatabase db) {
		Cursor exCursor = null;
		try {
			// When the limit is reached, drop the least recently and least often used exercise
			exCursor = db.rawQuery("SELECT id FROM Exercises ORDER BY lastUsing, counter", null);
			exCursor.moveToFirst();
			
			// One deletion per insert keeps the count at 100 after the insert; the isAfterLast
			// check skips eviction when the query returns no row.
			if (exCursor.getCount() >= MAX_EXERCISE_COUNT && !exCursor.isAfterLast()) {
				long deleteExerciseId = exCursor.getLong(exCursor.getColumnIndex("id"));
				// Deleted through db, since getWritableDatabase throws while onUpgrade seeds an
				// exercise. This finishes before the insert transaction below begins.
				deleteAllItem(deleteExerciseId, db);
				db.delete("exercises", "id = ?", new String[]{String.valueOf(deleteExerciseId)});
			}
		} finally {
			if (exCursor != null && !exCursor.isClosed())
				exCursor.close();
		}
		
		db.beginTransaction();
		
		ContentValues values = new ContentValues();
        values.put("name", ex.getName());
        values.put("genName", ex.getGenName());
        values.put("restBefore", ex.getRestBefore());
        values.put("round", ex.getRound());
        values.put("restAfter", ex.getRestAfter());
        // Stored as enum constant names, which getExercise turns back into enums with valueOf.
        values.put("restBeforeDisplayType", ex.getRestBeforeDisplayType().name());
        values.put("displayType", ex.getDisplayType().name());
        values.put("restAfterDisplayType", ex.getRestAfterDisplayType().name());
        values.put("restBeforeDir", ex.getRestBeforeDir().name());
        values.put("restAfterDir", ex.getRestAfterDir().name());
        // New rows start with counter 0 and no lastUsing, so they stay first in eviction order
        // until they are used.
        values.put("counter", 0);
        long id = db.insert("exercises", null, values);

        // Items receive the fresh exercise id inside the same transaction as the exercise row.
        saveItems(id, ex.getItems(), db);
        
        db.setTransactionSuccessful();
        db.endTransaction();
        
		ex.setId(id);
		
		return id;
	}
	
	/**
	 * counter and lastUsing are not written here, so editing an exercise keeps its usage history
	 * and eviction rank.
	 */
	public long updateExercise(Exercise ex, SQLiteDatabase db) {
		db.beginTransaction();
		
		ContentValues values = new ContentValues();
        values.put("name", ex.getName());
        values.put("genName", ex.getGenName());
        values.put("restBefore", ex.getRestBefore());
        values.put("round", ex.getRound());
        values.put("restAfter", ex.getRestAfter());
        values.put("restBeforeDisplayType", ex.getRestBeforeDisplayType().name());
        values.put("displayType", ex.getDisplayType().name());
        values.put("restAfterDisplayType", ex.getRestAfterDisplayType().name());
        values.put("restBeforeDir", ex.getRestBeforeDir().name());
        values.put("restAfterDir", ex.getRestAfterDir().name());
        
        db.update("exercises", values, "id = ?", new String[] { String.valueOf(ex.getId()) });

        // Item rows are deleted and inserted again, so every item gets a new row id on each
        // update.
        saveItems(ex.getId(), ex.getItems(), db);
        
        db.setTransactionSuccessful();
        db.endTransaction();
		
		return ex.getId();
	}
	
	/**
	 * Increments the use counter and sets lastUsing to today's date; insertExercise orders by
	 * these two columns to pick the exercise to evict.
	 */
	public void updateExerciseUsing(Exercise ex) {
		SQLiteDatabase db = getWritableDatabase();
		// yyyyMMdd in ASCII digits gives fixed-length eight-digit values, so text ordering of
		// lastUsing matches chronological order.
		db.execSQL("UPDATE exercises SET counter = counter + 1, lastUsing = " + (new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())) + " WHERE id = " + String.valueOf(ex.getId()));
	}
	
	/**
	 * Items are deleted before the exercise row, both in one transaction, so no items are left
	 * behind pointing to a missing exercise.
	 */
	public void deleteExercise(Exercise ex) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransaction();
		
		deleteAllItem(ex.getId(), db);
		db.delete("exercises", "id = ?", new String[]{String.valueOf(ex.getId())});
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Returns a light list sorted by name, with id, name, genName and counter filled in; items and
	 * timing fields are not loaded.
	 */
	public List<Exercise> getExercises(String filterStr) {
		List<Exercise> exercises = new ArrayList<Exercise>();

		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT * FROM exercises WHERE name LIKE ? OR genName LIKE ?";
		// With no filter, "%" matches every non-null name, so all exercises with a name are
		// listed.
		String[] args = new String[] {"%", "%"};
		if (filterStr != null && filterStr.length() > 0) {
			// A filter "plank" becomes "%plank%" and matches it anywhere in the user name or the
			// generated summary; SQLite LIKE ignores ASCII case, and % or _ typed in the filter
			// act as wildcards.
			args[0] = "%" + filterStr + "%";
			args[1] = "%" + filterStr + "%";
		}
		sql += " ORDER BY name ASC";

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				// For the full exercise with its items, callers use getExercise with this id.
				Exercise ex = new Exercise();
				ex.setId(cursor.getInt(cursor.getColumnIndex("id")));
				ex.setName(cursor.getString(cursor.getColumnIndex("name")));
				ex.setGenName(cursor.getString(cursor.getColumnIndex("genName")));
				ex.setCounter(cursor.getInt(cursor.getColumnIndex("counter")));
				exercises.add(ex);
				
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return exercises;
	}
	
	/**
	 * Expects exerciseId to name an existing row: the cursor reads after moveToFirst have no row
	 * to read otherwise.
	 */
	public Exercise getExercise(long exerciseId) {
		Exercise ex = new Exercise();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM exercises where id=" + exerciseId, null);
			cursor.moveToFirst();
			
			ex.setId(exerciseId);
			ex.setName(cursor.getString(cursor.getColumnIndex("name")));
			ex.setGenName(cursor.getString(cursor.getColumnIndex("genName")));
			// valueOf throws IllegalArgumentException if the stored text is not a constant name of
			// the enum.
			ex.setDisplayType(Item.DisplayType.valueOf(cursor.getString(cursor.getColumnIndex("displayType"))));
			ex.setRestBefore(cursor.getInt(cursor.getColumnIndex("restBefore")));
			ex.setRestBeforeDir(Item.Direction.valueOf(cursor.getString(cursor.getColumnIndex("restBeforeDir"))));
			ex.setRestBeforeDisplayType(Item.DisplayType.valueOf(cursor.getString(cursor.getColumnIndex("restBeforeDisplayType"))));
			ex.setRound(cursor.getInt(cursor.getColumnIndex("round")));
			ex.setRestAfter(cursor.getInt(cursor.getColumnIndex("restAfter")));
			ex.setRestAfterDir(Item.Direction.valueOf(cursor.getString(cursor.getColumnIndex("restAfterDir"))));
			ex.setRestAfterDisplayType(Item.DisplayType.valueOf(cursor.getString(cursor.getColumnIndex("restAfterDisplayType"))));
			ex.setCounter(cursor.getInt(cursor.getColumnIndex("counter")));
			ex.setGenName(cursor.getString(cursor.getColumnIndex("genName")));
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		// Items are read in a second query after the exercise cursor is closed.
		ex.setItems(getExerciseItems(ex.getId()));
		
		return ex;
	}
	
	/**
	 * The caller must set exerciseId first (saveItems does); the new row id is written back into
	 * the item.
	 */
	public long insertItem(Item item, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
        values.put("exerciseId", item.getExerciseId());
        values.put("duration", item.getDuration());
        values.put("rest", item.getRest());
        values.put("round", item.getRound());
        values.put("displayType", item.getDisplayType().name());
        values.put("restDisplayType", item.getRestDisplayType().name());
        values.put("dir", item.getDir().name());
        values.put("restDir", item.getRestDir().name());
        values.put("name", item.getName());
        values.put("nameTTS", item.getNameTTS());
        values.put("durTTSSec", item.getDurTTSSec());
        values.put("restTTSSec", item.getRestTTSSec());
        values.put("reps", item.getReps());
        values.put("repsTTS", item.getRepsTTS());
        
        long id = db.insert("items", null, values);
        
        item.setId(id);
        
        return id;
	}
	
	/**
	 * Returns the number of rows updated, as SQLiteDatabase.update reports it, not the item id.
	 */
	public long updateItem(Item item, SQLiteDatabase db) {		
		ContentValues values = new ContentValues();
        values.put("exerciseId", item.getExerciseId());
        values.put("duration", item.getDuration());
        values.put("rest", item.getRest());
        values.put("round", item.getRound());
        values.put("displayType", item.getDisplayType().name());
        values.put("restDisplayType", item.getRestDisplayType().name());
        values.put("dir", item.getDir().name());
        values.put("restDir", item.getRestDir().name());
        values.put("name", item.getName());
        values.put("nameTTS", item.getNameTTS());
        values.put("durTTSSec", item.getDurTTSSec());
        values.put("restTTSSec", item.getRestTTSSec());
        values.put("reps", item.getReps());
        values.put("repsTTS", item.getRepsTTS());
        
        return db.update("items", values, "id = ?", new String[] { String.valueOf(item.getId()) });
	}
	
	public void deleteItem(Item item) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("items", "id = ?", new String[]{String.valueOf(item.getId())});
	}
	
	/**
	 * Takes the caller's handle so it can run inside the transactions of insertExercise,
	 * deleteExercise and saveItems.
	 */
	public void deleteAllItem(long exerciseId, SQLiteDatabase db) {
		db.delete("items", "exerciseId = ?", new String[]{String.valueOf(exerciseId)});
	}
	
	/**
	 * Sorting by id returns the items in insertion order, which saveItems makes equal to the saved
	 * list order.
	 */
	public List<Item> getExerciseItems(long exerciseId) {
		List<Item> items = new ArrayList<Item>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("items",
					new String[] { "id", "exerciseId", "duration", "rest", "round", "displayType", "restDisplayType", "dir", "restDir", "name", "nameTTS", "durTTSSec", "restTTSSec", "reps", "repsTTS" },
					"exerciseId = ?",
					new String[] { String.valueOf(exerciseId) },
					null,
					null,
					"id");
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Item item = new Item();
				item.setId(cursor.getInt(cursor.getColumnIndex("id")));
				item.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
				item.setDisplayType(Item.DisplayType.valueOf(cursor.getString(cursor.getColumnIndex("displayType"))));
				item.setDir(Item.Direction.valueOf(cursor.getString(cursor.getColumnIndex("dir"))));
				item.setRest(cursor.getInt(cursor.getColumnIndex("rest")));
				item.setRestDisplayType(Item.DisplayType.valueOf(cursor.getString(cursor.getColumnIndex("restDisplayType"))));
				item.setRestDir(Item.Direction.valueOf(cursor.getString(cursor.getColumnIndex("restDir"))));
				item.setRound(cursor.getInt(cursor.getColumnIndex("round")));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setNameTTS(cursor.getInt(cursor.getColumnIndex("nameTTS")));
				item.setDurTTSSec(cursor.getInt(cursor.getColumnIndex("durTTSSec")));
				item.setRestTTSSec(cursor.getInt(cursor.getColumnIndex("restTTSSec")));
				item.setReps(cursor.getInt(cursor.getColumnIndex("reps")));
				item.setRepsTTS(cursor.getInt(cursor.getColumnIndex("repsTTS")));
				items.add(item);
				
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return items;
	}
	
	/**
	 * Replaces the exercise's items with the list: all old rows are deleted, then each item is
	 * tied to id and inserted in list order.
	 */
	private void saveItems(long id, List<Item> list, SQLiteDatabase db) {
		deleteAllItem(id, db);

		for (Item item : list) {
			item.setExerciseId(id);
			insertItem(item, db);
		}
	}
	
	/**
	 * The count query always returns exactly one row, so moveToFirst always lands on it; true only
	 * when this name is stored with exactly this value.
	 */
	public boolean checkParam(String name, String value) {
		boolean returnValue = false;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT count('name') AS counter FROM params WHERE name=? AND value = ?", new String[] { name, value });
			cursor.moveToFirst();
			
			returnValue = (cursor.getInt(cursor.getColumnIndex("counter")) > 0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return returnValue;
	}
	
	/**
	 * True when a row with this name exists, whatever its value.
	 */
	public boolean isParamExist(String name) {
		boolean returnValue = false;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT count('name') AS counter FROM params WHERE name=?", new String[] { name });
			cursor.moveToFirst();
			
			returnValue = (cursor.getInt(cursor.getColumnIndex("counter")) > 0);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return returnValue;
	}
	
	
	/**
	 * Because name is the primary key, an existing parameter must be updated instead of inserted a
	 * second time.
	 */
	public void refreshParam(String name, String value) {
		if (isParamExist(name)) {
			updateParam(name, value);
		} else {
			insertParam(name, value);
		}
	}
	
	/**
	 * Name and value go through bind arguments, so quotes in them need no escaping.
	 */
	private void insertParam(String name, String value) {			
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("INSERT INTO params (name, value) VALUES(?, ?)",
				new String[] { name, value });
	}
	
	/**
	 * The bind order is value, then name, matching the placeholders in the statement.
	 */
	private void updateParam(String name, String value) {			
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE params SET value = ? WHERE name = ?",
				new String[] { value, name });
	}

}
