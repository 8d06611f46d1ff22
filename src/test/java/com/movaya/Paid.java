package com.movaya;

/** Test code alone sets the try-and-buy stand-in to paid. */
public final class Paid {
    public static void set() {
        M123456.paid = true;
    }
}
