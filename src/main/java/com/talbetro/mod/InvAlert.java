package com.talbetro.mod;

/**
 * A profit alert on one position: fires once when the position's profit reaches {@code value}.
 * hitAt/hitProfit are set when it fires; once set the alert stays quiet until set again.
 */
public class InvAlert {
    public String id = "";
    public String item = "";
    public double value;
    public long hitAt;
    public double hitProfit;

    public InvAlert() {}

    public InvAlert(String id, String item, double value) {
        this.id = id;
        this.item = item;
        this.value = value;
    }
}
