/** Stand-in for anjlab billing's TransactionDetails; the stand-in never completes a purchase, so it holds nothing. */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
