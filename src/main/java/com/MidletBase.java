package com;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: init runs once, before the first STARTAPP; STARTAPP runs on every
 * start and resume.
 */
public abstract class MidletBase extends MIDlet {
    private boolean initDone = false;

    protected void startApp() {
        if (!initDone) {
            initDone = true;
            init();
        }
        STARTAPP();
    }

    public abstract void STARTAPP();

    public abstract void init();
}
