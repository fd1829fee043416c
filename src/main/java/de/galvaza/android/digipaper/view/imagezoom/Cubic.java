/*
 * Cubic ease-out: gives start at time zero, start + end at duration.
 */
package de.galvaza.android.digipaper.view.imagezoom;

public class Cubic {

    public static float easeOut(float time, float start, float end, float duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }
}
