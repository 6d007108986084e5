/*
 * Holds one workout's settings and its list of items, and the constructor fills in the defaults.
 * getSumTime builds a total from each item's duration, rest and round count, then multiplies it by
 * the exercise's own round count. getItems returns the same list object that is stored, so edits
 * made through it show up in the next total. Names are trimmed when read, not when set.
 */
package hu.galritix.planktime.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import hu.galritix.planktime.model.Item.Direction;
import hu.galritix.planktime.model.Item.DisplayType;

public class Exercise {
    private long id;
    private String name = "";
    private String genName = "";
    private int restBefore;
    private int round;
    private DisplayType displayType;
    private DisplayType restBeforeDisplayType;
    private Direction restBeforeDir;
    private DisplayType restAfterDisplayType;
    private int restAfter;
    private Direction restAfterDir;
    private Date lastUsing;

    /**
     * The list is shared by reference: setItems stores the list it is given and getItems returns
     * that same list, so any caller that changes it also changes this exercise.
     */
    private List<Item> items;

    private int counter;

    /**
     * Defaults are one round, a rest before of 10 shown as SEC and counting backward, no rest
     * after, and an empty mutable item list; id, counter and lastUsing keep their field defaults.
     */
    public Exercise() {
        round = 1;
        displayType = DisplayType.SEC;
        restBefore = 10;
        restBeforeDisplayType = DisplayType.SEC;
        restBeforeDir = Direction.BACKWARD;
        restAfterDisplayType = DisplayType.SEC;
        restAfter = 0;
        restAfterDir = Direction.BACKWARD;

        items = new ArrayList<>();
    }

    public String getGenName() {
        return genName;
    }

    public void setGenName(String genName) {
        this.genName = genName;
    }

    public Date getLastUsing() {
        return lastUsing;
    }

    public void setLastUsing(Date lastUsing) {
        this.lastUsing = lastUsing;
    }

    public List<Item> getItems() {
        return items;
    }

    public Direction getRestBeforeDir() {
        return restBeforeDir;
    }

    public void setRestBeforeDir(Direction restBeforeDir) {
        this.restBeforeDir = restBeforeDir;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public DisplayType getRestBeforeDisplayType() {
        return restBeforeDisplayType;
    }

    public void setRestBeforeDisplayType(DisplayType restBeforeDisplayType) {
        this.restBeforeDisplayType = restBeforeDisplayType;
    }

    public DisplayType getRestAfterDisplayType() {
        return restAfterDisplayType;
    }

    public void setRestAfterDisplayType(DisplayType restAfterDisplayType) {
        this.restAfterDisplayType = restAfterDisplayType;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The name is trimmed here, so the stored value keeps any spaces it was set with; passing null
     * to setName would make this call throw.
     */
    public String getName() {
        return name.trim();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRestBefore() {
        return restBefore;
    }

    public void setRestBefore(int restBefore) {
        this.restBefore = restBefore;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getRestAfter() {
        return restAfter;
    }

    public void setRestAfter(int restAfter) {
        this.restAfter = restAfter;
    }

    public Direction getRestAfterDir() {
        return restAfterDir;
    }

    public void setRestAfterDir(Direction restAfterDir) {
        this.restAfterDir = restAfterDir;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Example: one item with duration 30, rest 10 and round 2 adds (30 + 10) * 2 = 80, and an
     * exercise round of 3 makes the result 240. restBefore and restAfter are not counted, and an
     * empty item list gives 0.
     */
    public int getSumTime() {
        int sumTime = 0;
        for (Item i : getItems()) {
            sumTime += (i.getDuration() + i.getRest()) * i.getRound();
        }
        sumTime *= getRound();
        return sumTime;
    }
}
