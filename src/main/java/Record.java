public final class Record {
    private int score;
    private int[] date;
    private int detail;

    /**
     * Needs at least seven ints: five date fields, then score and detail. Null leaves date unset, and
     * toText then returns null.
     */
    public Record(int[] data) {
        if (data != null) {
            this.date = new int[5];
            this.date[0] = data[0];
            this.date[1] = data[1];
            this.date[2] = data[2];
            this.date[3] = data[3];
            this.date[4] = data[4];
            this.score = data[5];
            this.detail = data[6];
        }
    }

    /**
     * Date 1-5 with score 6 and detail 7 give "1,2,3,4,5,6,7".
     */
    public final String toText() {
        if (this.date != null) {
            String text = "";
            for (byte index = 0; index < this.date.length; ++index) {
                text = text + this.date[index] + ',';
            }

            return text + this.score + ',' + this.detail;
        }
        return null;
    }

    public final int getScore() {
        return this.score;
    }
}
