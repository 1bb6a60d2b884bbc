/*
 * Answers every payment with the one flag set by setPaidForTest, refused by default, and offers no
 * points or ads.
 */
package com.bribetec.android.CrazyHippoPro.game;

/**
 * Stand-in for the payment service, which is absent here. It answers every payment as refused
 * and has no money points or ads. Only a test may make it answer paid, by calling
 * setPaidForTest; no start, setting or date does. BaseCanvas's payment hooks hand on to it.
 */
final class PaymentService {
    private static volatile boolean paid;

    private PaymentService() {
    }

    /** For tests only: whether the following payments are answered as paid. */
    static void setPaidForTest(boolean on) {
        paid = on;
    }

    /** Pays for the item of payCode; true when paid. */
    static boolean pay(String payCode) {
        return paid;
    }

    /** Pays an amount of money; true when paid. */
    static boolean pay(int amount) {
        return paid;
    }

    /** The money points the player holds with the service: none. */
    static int points() {
        return 0;
    }

    /** Spends money points; there are none to spend. */
    static boolean spendPoints(int amount) {
        return false;
    }

    /** Shows the service's ad for money; there is none. */
    static boolean showAd() {
        return false;
    }
}
