package de.galvaza.mupdf;

/**
 * A link area of a page as the renderer reports it; MuPDFPageView reports none.
 */
class LinkInfo {
}
