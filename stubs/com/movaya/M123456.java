/*
 * Stand-in for the try-and-buy (billing) library com.movaya.M123456, which can't be had.
 * Written from its callers in SS2 alone. Its purchase check answers unpaid: then the game is
 * neither constructed nor started, and one plain screen says that the game is not bought.
 * Nothing in the main code changes that; only code among the tests sets it to paid.
 */
package com.movaya;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public abstract class M123456 extends MIDlet {
    static boolean paid;
    private boolean constructed;

    public abstract void constructor_123456();

    public abstract void startApp_123456();

    protected final void tryNBuy_123456() {
        if (!paid) {
            Form form = new Form("Not bought");
            form.append("This game is not bought.");
            Display.getDisplay(this).setCurrent(form);
            return;
        }
        if (!constructed) {
            constructed = true;
            constructor_123456();
        }
        startApp_123456();
    }
}
