public final class Record {
    private int value;
    private int[] values;
    private int extra;

    /**
     * Needs at least seven ints: five values, then value and extra. Null leaves values unset, and
     * toText then returns null.
     */
    public Record(int[] data) {
        if (data != null) {
            this.values = new int[5];
            this.values[0] = data[0];
            this.values[1] = data[1];
            this.values[2] = data[2];
            this.values[3] = data[3];
            this.values[4] = data[4];
            this.value = data[5];
            this.extra = data[6];
        }
    }

    /**
     * Values 1-5 with value 6 and extra 7 give "1,2,3,4,5,6,7".
     */
    public final String toText() {
        if (this.values != null) {
            String text = "";
            for (byte index = 0; index < this.values.length; ++index) {
                text = text + this.values[index] + ',';
            }

            return text + this.value + ',' + this.extra;
        }
        return null;
    }

    public final int getValue() {
        return this.value;
    }
}
