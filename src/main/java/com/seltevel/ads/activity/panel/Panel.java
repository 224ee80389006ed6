/*
 * The panel ad as the game holds it (PanelFactory.GetController): a view on the game's own
 * activity that the game shows, hides and moves.
 */
package com.seltevel.ads.activity.panel;

import com.seltevel.ads.models.AdOffset;

public abstract class Panel {
    public enum State { ACTIVE, CLOSED }

    /** CLOSED once the ad is closed; its next hide removes the view. */
    protected State state;

    public abstract void showAd(boolean play_animation);

    public abstract void hideAd(boolean animate);

    public abstract void setOffset(AdOffset offset);
}
