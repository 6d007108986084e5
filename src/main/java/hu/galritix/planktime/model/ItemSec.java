/*
 * Holds one displayed segment of a run: its name, kind, length, speech timing, round label, and
 * how its count runs and is shown. elapsedSec turns a remaining count into the time already used.
 */
package hu.galritix.planktime.model;

public class ItemSec {
    private String name;
    /**
     * type uses the same four kinds as Item.Type. type2 marks NEW_ROUND segments, and the
     * constructor sets it to NOTHING_SPECIAL.
     */
    private ItemSecType type;
    private ItemSecType2 type2;
    private int secs;
    private int ttsSec;
    private String nextItemNameTTS;
    /**
     * The round is kept as text rather than a number and is returned exactly as it was set.
     */
    private String round;
    private Item.Direction dir;
    private Item.DisplayType displayType;

    public ItemSec() {
        type2 = ItemSecType2.NOTHING_SPECIAL;
    }

    public String getNextItemNameTTS() {
        return nextItemNameTTS;
    }

    public void setNextItemNameTTS(String nextItemNameTTS) {
        this.nextItemNameTTS = nextItemNameTTS;
    }

    public int getTtsSec() {
        return ttsSec;
    }

    public void setTtsSec(int ttsSec) {
        this.ttsSec = ttsSec;
    }

    public ItemSecType getType() {
        return type;
    }

    public void setType(ItemSecType type) {
        this.type = type;
    }

    public int getSecs() {
        return secs;
    }

    public Item.DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(Item.DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setSecs(int secs) {
        this.secs = secs;
    }

    public ItemSecType2 getType2() {
        return type2;
    }

    public void setType2(ItemSecType2 type2) {
        this.type2 = type2;
    }

    public Item.Direction getDir() {
        return dir;
    }

    public void setDir(Item.Direction dir) {
        this.dir = dir;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the seconds elapsed from the seconds left: secs 30 with 12 left give 18.
     */
    public int elapsedSec(int remainingSec) {
        // There is no clamping: a remaining value larger than secs gives a negative result.
        return (secs - remainingSec);
    }

    public enum ItemSecType {
        PREPARING, PAUSE, TIME, REPS
    }

    public enum ItemSecType2 {
        NOTHING_SPECIAL, NEW_ROUND
    }
}
