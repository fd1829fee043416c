package de.galvaza.android.digipaper.view.imagezoom;

/**
 * Contract for objects that release their resources when dispose is called.
 */
public interface IDisposable {

    void dispose();
}
