/*
 * What the in-app browser lets the user do, set by the game through
 * TutoWebViewActivity.setDisplayOptions, which keeps its own copy. input_html_tags_enabled off
 * disables the page's input tags once it has loaded; navigation_enabled off keeps the browser on
 * the page it was sent to. Both are on by default.
 */
package com.seltevel.inappbrowser.data;

public class DisplayOptions implements Cloneable {
    public boolean input_html_tags_enabled = true;
    public boolean navigation_enabled = true;

    public static DisplayOptions getDefault() {
        return new DisplayOptions();
    }

    @Override
    public DisplayOptions clone() {
        try {
            return (DisplayOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
