/*
 * One completed trade: item, entry and exit prices, quantity, profit and sale time.
 */
package com.talbetro.mod;

public record Sale(String id, String item, double entry, double exit, double qty, double profit, long soldAt) {
}
