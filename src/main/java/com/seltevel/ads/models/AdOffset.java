/*
 * A panel's offset in pixels from its start position: x moves it left, y moves it up
 * (PanelDefault.setOffset subtracts x from the right margin and adds y to the bottom margin).
 */
package com.seltevel.ads.models;

public class AdOffset {
    public int x;
    public int y;

    public AdOffset() {
    }

    public AdOffset(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
