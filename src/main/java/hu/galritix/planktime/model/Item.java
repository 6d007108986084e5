/*
 * Describes one step of an exercise: its length or repetition count, the rest after it, how many
 * times it repeats, and which way its time and rest count and how they are shown. getType decides
 * the kind of step from duration and reps, and getLastSecs chooses between rest and duration. The
 * spoken-name flag has both boolean and 0/1 integer accessors, so it can be read and written in
 * either form.
 */
package hu.galritix.planktime.model;

import java.io.Serializable;

public class Item implements Serializable {
    private long id;
    private long exerciseId;
    private int duration;
    private int rest;
    private int round;
    private int reps;
    private String name;
    private Direction dir;
    private Direction restDir;
    private DisplayType restDisplayType;
    private DisplayType displayType;

    /**
     * Speech settings for the step; nameTTS is kept as a boolean, but its integer accessors also
     * let it pass as 0 or 1.
     */
    private boolean nameTTS;
    private int durTTSSec;
    private int restTTSSec;
    private int repsTTS;

    /**
     * Defaults are no rest, one round, an empty name, and both counts running backward and shown
     * as SEC; duration and reps stay 0, so getType reports a new item as PAUSE.
     */
    public Item() {
        rest = 0;
        round = 1;
        name = "";
        dir = Direction.BACKWARD;
        restDir = Direction.BACKWARD;
        restDisplayType = DisplayType.SEC;
        displayType = DisplayType.SEC;
    }

    public int getReps() {
        return reps;
    }

    public void setReps(int reps) {
        this.reps = reps;
    }

    public int getDurTTSSec() {
        return durTTSSec;
    }

    public void setDurTTSSec(int durTTSSec) {
        this.durTTSSec = durTTSSec;
    }

    public boolean isNameTTS() {
        return nameTTS;
    }

    /**
     * Integer form of nameTTS: true gives 1 and false gives 0.
     */
    public int getNameTTS() {
        return isNameTTS() ? 1 : 0;
    }

    public void setNameTTS(boolean nameTTS) {
        this.nameTTS = nameTTS;
    }

    /**
     * Only exactly 1 maps to true; 0, 2 or -1 all give false.
     */
    public void setNameTTS(int nameTTS) {
        this.nameTTS = nameTTS == 1;
    }

    public int getRestTTSSec() {
        return restTTSSec;
    }

    public void setRestTTSSec(int restTTSSec) {
        this.restTTSSec = restTTSSec;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public DisplayType getRestDisplayType() {
        return restDisplayType;
    }

    public void setRestDisplayType(DisplayType restDisplayType) {
        this.restDisplayType = restDisplayType;
    }

    public long getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(long exerciseId) {
        this.exerciseId = exerciseId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getRest() {
        return rest;
    }

    public void setRest(int rest) {
        this.rest = rest;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public Direction getDir() {
        return dir;
    }

    public void setDir(Direction dir) {
        this.dir = dir;
    }

    public Direction getRestDir() {
        return restDir;
    }

    public void setRestDir(Direction restDir) {
        this.restDir = restDir;
    }

    public String getName() {
        return name.trim();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRepsTTS() {
        return repsTTS;
    }

    public void setRepsTTS(int repsTTS) {
        this.repsTTS = repsTTS;
    }

    /**
     * Returns the rest when it is positive and the duration otherwise: rest 15 with duration 40
     * gives 15, and rest 0 gives 40.
     */
    public int getLastSecs() {
        return getRest() > 0 ? getRest() : getDuration();
    }

    /**
     * Duration is checked before reps: duration 30 with reps 12 is TIME, duration 0 with reps 12
     * is REPS, and both at 0 or below give PAUSE. PREPARING is never returned here.
     */
    public Type getType() {
        Type type;

        if (getDuration() > 0) {
            type = Type.TIME;
        } else if (getReps() > 0) {
            type = Type.REPS;
        } else {
            type = Type.PAUSE;
        }

        return type;
    }

    public enum Direction {
        FORWARD, BACKWARD
    }

    public enum Type {
        PREPARING, PAUSE, TIME, REPS
    }

    public enum DisplayType {
        MINSEC, SEC
    }
}
