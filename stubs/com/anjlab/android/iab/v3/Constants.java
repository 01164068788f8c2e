/** Stand-in for anjlab billing's Constants: the user-cancel code and the code the stand-in fails purchases with. */
package com.anjlab.android.iab.v3;

public class Constants {
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
}
