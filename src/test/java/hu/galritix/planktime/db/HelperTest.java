/*
 * Robolectric tests drive Helper, the SQLite layer, through first-start seeding, upgrades from
 * version 1 and 2 files, saving, reading, updating and deleting exercises with items, use
 * counting, pruning at 100 exercises, and key/value params. Each test builds a Helper on the
 * application context. The upgrade tests first write a hand-made old-schema file under the name
 * Helper opens, so constructing the Helper runs its upgrade path. The private helpers build
 * in-memory exercises, list names, reload one exercise by exact name and read a single raw SQL
 * value.
 */
package hu.galritix.planktime.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.galritix.planktime.model.Exercise;
import hu.galritix.planktime.model.Item;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the varargs as triples of duration, rest and reps, numbering item names from 1:
     * exercise("Mine", 30, 10, 0, 0, 0, 12) gives "Mine item 1" (30s, 10s rest, 0 reps) and "Mine
     * item 2" (0s, 0 rest, 12 reps). A trailing partial triple makes the read at i + 1 or i + 2
     * throw.
     */
    static Exercise exercise(String name, int... durationRestReps) {
        Exercise ex = new Exercise();
        ex.setName(name);
        for (int i = 0; i < durationRestReps.length; i += 3) {
            Item item = new Item();
            item.setName(name + " item " + (i / 3 + 1));
            item.setDuration(durationRestReps[i]);
            item.setRest(durationRestReps[i + 1]);
            item.setReps(durationRestReps[i + 2]);
            ex.getItems().add(item);
        }
        return ex;
    }

    /**
     * Keeps the order getExercises returns, which the assertions compare as a whole list; a null
     * filter lists every exercise.
     */
    private static List<String> names(Helper helper, String filter) {
        List<String> names = new ArrayList<>();
        for (Exercise ex : helper.getExercises(filter)) names.add(ex.getName());
        return names;
    }

    private Exercise find(Helper helper, String name) {
        // The filter can match parts of other names or texts, as the "our" and "R." checks below
        // show, so only an exact name match counts; it is then reloaded by id through getExercise.
        // With no match it returns null.
        for (Exercise ex : helper.getExercises(name)) if (ex.getName().equals(name)) return helper.getExercise(ex.getId());
        return null;
    }

    private String scalar(Helper helper, String sql) {
        // Returns column 0 of the first row as text, read raw so that stored formats can be
        // checked; try-with-resources closes the cursor.
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void firstStartSeedsThreeExercises() {
        Helper helper = new Helper(context);
        assertEquals("[5 min plank, Abs of steel, Tabata]", names(helper, null).toString());

        Exercise plank = find(helper, "5 min plank");
        assertEquals(8, plank.getItems().size());
        assertEquals("Full plank", plank.getItems().get(0).getName());
        assertEquals(60, plank.getItems().get(0).getDuration());
        assertEquals(15, plank.getItems().get(0).getDurTTSSec());

        Exercise tabata = find(helper, "Tabata");
        assertEquals(8, tabata.getRound());
        assertEquals(10, tabata.getRestAfter());
        assertEquals(1, tabata.getItems().size());
        assertEquals(20, tabata.getItems().get(0).getDuration());
        assertEquals(10, tabata.getItems().get(0).getRest());
        // Round 8 and the single item (20s "Ultra intense", 10s rest shown as "R.") make up "round
        // * [duration name, rest R.]".
        assertEquals("8 * [20s Ultra intense, 10s R.]", tabata.getGenName());

        Exercise abs = find(helper, "Abs of steel");
        assertEquals(3, abs.getRound());
        assertEquals(9, abs.getItems().size());
        assertEquals(10, abs.getItems().get(0).getReps());
        // Only both ends are checked, since the full generated text runs through all nine items.
        assertTrue(abs.getGenName().startsWith("3 * [10x Sit-ups, 10x Flutter kicks"));
        assertTrue(abs.getGenName().endsWith("30s Elbow plank, 10x Body saw, 120s R.]"));
    }

    /** A database as versions 1 and 2 left it: no reps columns; version 2 already has Tabata. */
    private void oldDatabase(int version) {
        // Uses the file name Helper opens, so the later Helper finds an existing database and
        // upgrades it instead of creating one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("PlankTime.db"), null);
        db.execSQL("CREATE TABLE exercises (id INTEGER PRIMARY KEY, name TEXT, genName TEXT, restBefore INTEGER, "
                + "round INTEGER, restAfter INTEGER, restBeforeDisplayType TEXT, displayType TEXT, "
                + "restAfterDisplayType TEXT, restBeforeDir TEXT, restAfterDir TEXT, counter INTEGER, lastUsing TEXT)");
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY, exerciseId INTEGER, duration INTEGER, rest INTEGER, "
                + "round INTEGER, displayType TEXT, restDisplayType TEXT, dir TEXT, restDir TEXT, name TEXT, "
                + "nameTTS INTEGER DEFAULT 0, durTTSSec INTEGER DEFAULT 0, restTTSSec INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE params(name TEXT PRIMARY KEY, value TEXT)");
        // Insert values follow the column order of the CREATE statements above; none of these
        // tables has a reps column.
        db.execSQL("INSERT INTO exercises VALUES (1, '5 min plank', '60s Full plank', 10, 1, 0, 'SEC', 'SEC', 'SEC', 'BACKWARD', 'BACKWARD', 0, NULL)");
        db.execSQL("INSERT INTO items VALUES (1, 1, 60, 0, 1, 'SEC', 'SEC', 'BACKWARD', 'BACKWARD', 'Full plank', 1, 15, 0)");
        if (version == 2) {
            // Version 2 already carries a Tabata, spelled "TABATA"; the test below expects it kept
            // and no second Tabata seeded.
            db.execSQL("INSERT INTO exercises VALUES (2, 'TABATA', '8 * [20s]', 10, 8, 10, 'SEC', 'SEC', 'SEC', 'BACKWARD', 'BACKWARD', 0, NULL)");
        }
        // Sets the user_version that the open helper compares with its own version to choose the
        // upgrade steps.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersionOneAddsRepsTabataWithItsItemAndAbsOfSteel() {
        oldDatabase(1);
        Helper helper = new Helper(context);
        // From version 1 the result matches a fresh start: Tabata and Abs of steel are both added.
        assertEquals("[5 min plank, Abs of steel, Tabata]", names(helper, null).toString());
        assertEquals(1, find(helper, "Tabata").getItems().size());
        assertEquals(10, find(helper, "Abs of steel").getItems().get(0).getReps());
        // Rows that existed before the reps column was added read back 0 reps.
        assertEquals(0, find(helper, "5 min plank").getItems().get(0).getReps());
    }

    @Test
    public void upgradeFromVersionTwoKeepsItsTabataAndAddsAbsOfSteel() {
        oldDatabase(2);
        Helper helper = new Helper(context);
        assertEquals("[5 min plank, Abs of steel, TABATA]", names(helper, null).toString());
        assertEquals(9, find(helper, "Abs of steel").getItems().size());
    }

    @Test
    public void upgradeWithAHundredExercisesDropsOneForAbsOfSteel() {
        oldDatabase(2);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("PlankTime.db").getPath(), null, 0);
        // Copies row 1 with a NULL id, so SQLite assigns new ids; the 2 existing rows plus 98
        // copies make 100. Adding Abs of steel must then drop one row to stay at 100.
        for (int i = 0; i < 98; i++) db.execSQL("INSERT INTO exercises SELECT NULL, 'Ex', genName, restBefore, round, restAfter, "
                + "restBeforeDisplayType, displayType, restAfterDisplayType, restBeforeDir, restAfterDir, 0, '2026' FROM exercises WHERE id = 1");
        db.close();
        List<String> names = names(new Helper(context), null);
        assertEquals(100, names.size());
        assertTrue(names.contains("Abs of steel"));
    }

    @Test
    public void saveReadUpdateAndDelete() {
        Helper helper = new Helper(context);
        // One timed item with 10s rest, followed by a 12-rep item with no time or rest.
        Exercise ex = exercise("Mine", 30, 10, 0, 0, 0, 12);
        ex.setRound(2);
        ex.setRestBefore(5);
        ex.setRestAfter(7);
        ex.setDisplayType(Item.DisplayType.MINSEC);
        ex.setRestBeforeDir(Item.Direction.FORWARD);
        ex.setRestBeforeDisplayType(Item.DisplayType.MINSEC);
        ex.setRestAfterDir(Item.Direction.FORWARD);
        ex.setRestAfterDisplayType(Item.DisplayType.MINSEC);
        Item item = ex.getItems().get(1);
        item.setRound(2);
        item.setDir(Item.Direction.FORWARD);
        item.setRestDir(Item.Direction.FORWARD);
        item.setDisplayType(Item.DisplayType.MINSEC);
        item.setRestDisplayType(Item.DisplayType.MINSEC);
        item.setNameTTS(true);
        item.setRestTTSSec(20);
        item.setRepsTTS(8);
        // saveExercise also stores the new id in the exercise object, checked next.
        long id = helper.saveExercise(ex);
        assertTrue(id > 0);
        assertEquals(id, ex.getId());

        Exercise read = helper.getExercise(id);
        assertEquals("Mine", read.getName());
        // Round 2 prefixes the list; item 1 gives "30s Mine item 1, 10s R."; item 2, repeated
        // twice with 0 rest, gives "2 * (12x Mine item 2)" and no rest part.
        assertEquals("2 * [30s Mine item 1, 10s R., 2 * (12x Mine item 2)]", read.getGenName());
        assertEquals(2, read.getRound());
        assertEquals(5, read.getRestBefore());
        assertEquals(7, read.getRestAfter());
        assertEquals(Item.DisplayType.MINSEC, read.getDisplayType());
        assertEquals(Item.Direction.FORWARD, read.getRestBeforeDir());
        assertEquals(Item.DisplayType.MINSEC, read.getRestBeforeDisplayType());
        assertEquals(Item.Direction.FORWARD, read.getRestAfterDir());
        assertEquals(Item.DisplayType.MINSEC, read.getRestAfterDisplayType());
        Item second = read.getItems().get(1);
        assertEquals("Mine item 2", second.getName());
        assertEquals(12, second.getReps());
        assertEquals(2, second.getRound());
        assertEquals(Item.Direction.FORWARD, second.getDir());
        assertEquals(Item.Direction.FORWARD, second.getRestDir());
        assertEquals(Item.DisplayType.MINSEC, second.getDisplayType());
        assertEquals(Item.DisplayType.MINSEC, second.getRestDisplayType());
        assertTrue(second.isNameTTS());
        assertEquals(20, second.getRestTTSSec());
        assertEquals(8, second.getRepsTTS());

        read.setName("Yours");
        // After the first item is removed and a new one appended, saving by the same id must
        // replace the stored items: the old second item comes first and the count stays 2.
        read.getItems().remove(0);
        read.getItems().add(exercise("New", 45, 0, 0).getItems().get(0));
        assertEquals(id, helper.saveExercise(read));
        Exercise updated = helper.getExercise(id);
        assertEquals("Yours", updated.getName());
        assertEquals("Mine item 2", updated.getItems().get(0).getName());
        assertEquals("New item 1", updated.getItems().get(1).getName());
        assertEquals(2, updated.getItems().size());

        assertEquals("[Yours]", names(helper, "our").toString());
        // Neither of these names contains "R.", so the filter also matches the generated text.
        assertEquals("[Abs of steel, Tabata]", names(helper, "R.").toString());

        helper.deleteExercise(updated);
        assertFalse(names(helper, null).contains("Yours"));
        // Deleting the exercise also removes its items.
        assertTrue(helper.getExerciseItems(id).isEmpty());
    }

    @Test
    public void useRaisesCounterAndSetsLastUseDate() {
        Helper helper = new Helper(context);
        Exercise tabata = find(helper, "Tabata");
        helper.updateExerciseUsing(tabata);
        // A default locale with non-Latin digits checks that the stored date is still formatted as
        // in the US locale, yyyyMMdd.
        Locale.setDefault(new Locale("ar"));
        helper.updateExerciseUsing(tabata);
        // Each call adds 1 to the counter, so two calls give 2.
        assertEquals(2, helper.getExercise(tabata.getId()).getCounter());
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()),
                scalar(helper, "SELECT lastUsing FROM exercises WHERE id = " + tabata.getId()));
    }

    @Test
    public void savingPastTheLimitDropsLeastRecentlyThenLeastOftenUsed() {
        Helper helper = new Helper(context);
        // 3 seeded plus 97 saved make exactly 100 rows.
        for (int i = 0; i < 97; i++) helper.saveExercise(exercise("Ex " + i, 10, 0, 0));
        SQLiteDatabase db = helper.getWritableDatabase();
        // Every row, seeds included, is first made recent and unused; the two older rows below
        // become the candidates.
        db.execSQL("UPDATE exercises SET lastUsing = '20260101', counter = 0");
        db.execSQL("UPDATE exercises SET lastUsing = '20250101', counter = 2 WHERE name = 'Ex 10'");
        // Ex 10 and Ex 20 share the oldest date, so the lower counter decides: Ex 20 (1 use) goes,
        // Ex 10 (2 uses) stays.
        db.execSQL("UPDATE exercises SET lastUsing = '20250101', counter = 1 WHERE name = 'Ex 20'");

        // The 101st exercise pushes out one row, leaving 100 that include the new one.
        helper.saveExercise(exercise("Newest", 10, 0, 0));
        List<String> names = names(helper, null);
        assertEquals(100, names.size());
        assertFalse(names.contains("Ex 20"));
        assertTrue(names.contains("Ex 10"));
        assertTrue(names.contains("Newest"));
    }

    @Test
    public void paramsAreInsertedOverwrittenAndChecked() {
        Helper helper = new Helper(context);
        assertFalse(helper.isParamExist("sound"));
        // The first call inserts the param; the second, with the same name, overwrites its value
        // instead of adding a row.
        helper.refreshParam("sound", "on");
        assertTrue(helper.isParamExist("sound"));
        // checkParam is true only when the stored value equals the given one, so it turns false
        // for "on" after the overwrite.
        assertTrue(helper.checkParam("sound", "on"));
        helper.refreshParam("sound", "off");
        assertFalse(helper.checkParam("sound", "on"));
        assertTrue(helper.checkParam("sound", "off"));
    }
}
