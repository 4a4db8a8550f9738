/*
 * Holds one tutorial page's data for TutorialAdapter. The step, image resource id, title and
 * description are fixed at construction. The granted flag is the only mutable field: it stays
 * false until setGranted is called and is read each time the page is bound, so callers set it
 * before asking the adapter to redraw.
 */
package com.galvator.touchoverlay.tutorial;

/**
 * One onboarding page: its step, picture, title, description and whether its permission is held.
 */
public class TutorialItem {
    private final int step;
    private final int image;
    private final String title;
    private final String description;
    private boolean granted;

    public TutorialItem(int step, int image, String title, String description) {
        this.step = step;
        this.image = image;
        this.title = title;
        this.description = description;
    }

    public int getStep() {
        return step;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }
}
