/*
 * Serializable model of one issue: a PageList holds ordered Page objects, each Page holds PageElem
 * regions that are marked as article or not, and each region holds Link entries. Rect boxes are
 * stored in page units, with the page's own Rect giving the full size, and the hit tests and
 * transforms divide or scale by that size. The add methods (addPage, addElem, addLink) also record
 * the last added item, and getPage, getElem and getLink return it as the item currently being
 * filled. store and createFromFile write and read the whole object graph with Java serialization.
 * Page-level and element-level next and prev step through their lists and wrap at either end.
 */
package de.galvaza.android.digipaper.beans;

import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PageList implements Serializable {
  /**
   * A fixed version id lets files written by store be read back by createFromFile as long as the
   * serialized fields stay compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * One region on a page, located by rect in the same units as the page's rect; isArtikel
   * separates article regions from the rest.
   */
  public static class PageElem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String lid = "";
    private String content = "";
    private String pageUrl = "";
    private ArrayList<Link> links = new ArrayList<Link>();
    public int position;
    /**
     * The last link passed to addLink, which getLink returns as the link currently being filled.
     */
    private Link actLink = null;
    /**
     * The link chosen by the most recent findElem hit on this element; it may be null.
     */
    private Link selLink = null;
    /**
     * Set by findElem when links was copied from an overlapping element rather than added to this
     * one.
     */
    public boolean isLinkinSub = false;

    public int getPosition() {
      return position;
    }

    public void setPosition(int position) {
      this.position = position;
    }

    /**
     * content and pageUrl stay "" here; ident is what getTextModeUrl, next, prev and getIncluding
     * compare on.
     */
    public PageElem(Rect r, boolean art, String i) {
      rect = r;
      isArtikel = art;
      ident = i;
    }

    /**
     * Builds a non-article with an empty Rect; the argument goes into content, so ident stays
     * null.
     */
    public PageElem(String i) {
      rect = new Rect();
      isArtikel = false;
      content = i;
    }

    public String getContent() {
      return content;
    }

    public void setContent(String c) {
      content = c;
    }

    public Rect rect;
    public boolean isArtikel;
    public String ident;

    /**
     * URL-encodes ident and swaps the extension for ".xhtml": an article with ident "a b.xml"
     * gives "article-a+b.xhtml", and a non-article with "p 1.jpg" gives "p+1.xhtml".
     */
    public String getTextModeUrl() {
      return isArtikel ? "article-"
          + URLEncoder.encode(this.ident).replaceAll(".xml", ".xhtml")
          : (URLEncoder.encode(this.ident).replaceAll(".jpg", ".xhtml"));
    }

    public String getPageUrl() {
      return pageUrl;
    }

    public void setPageUrl(String pageurl) {
      pageUrl = pageurl;
    }

    public Rect getRect() {
      return rect;
    }

    public void setRect(Rect rect) {
      this.rect = rect;
    }

    public String getIdent() {
      return ident;
    }

    public void setIdent(String ident) {
      this.ident = ident;
    }

    public boolean isArtikel() {
      return isArtikel;
    }

    public void setArtikel(boolean isArtikel) {
      this.isArtikel = isArtikel;
    }

    public boolean isLinkinSub() {
      return isLinkinSub;
    }

    public void setLinkinSub(boolean item) {
      isLinkinSub = item;
    }

    public ArrayList<Link> getLinks() {
      return links;
    }

    public void setLinks(ArrayList<Link> links) {
      this.links = links;
    }

    /**
     * Appends and also makes the link current, so later getLink calls return it.
     */
    public void addLink(Link act) {
      actLink = act;
      links.add(act);
    }

    /**
     * Never returns null; without a prior addLink it returns a new Link that is not in links, so
     * changes to it are not kept.
     */
    public Link getLink() {
      return (actLink != null) ? actLink : new Link();
    }

    public boolean hasLinks() {
      return (links != null) && (links.size() > 0);
    }

    /**
     * Counts only links owned by this element, not ones copied in by findElem.
     */
    public boolean hasOriginLinks() {
      return !isLinkinSub() && (links != null) && (links.size() > 0);
    }

    public Link getSelLink() {
      return selLink;
    }

    public void setSelLink(Link selLink) {
      this.selLink = selLink;
    }

    /**
     * x and y are page fractions as in findElem. The bound is this element's origin plus
     * linkRect's size plus 5, divided by w and h, and it is the same for every link, so the first
     * link is returned when x and y lie at or below that bound. Otherwise, or when links is empty,
     * null is returned.
     */
    public Link hasTouchedLink(Rect linkRect, float x, float y, float w,
        float h) {
      Link link;
      int len2 = (links != null) ? links.size() : 0;
      for (int k = 0; k < len2; k++) {
        link = links.get(k);
        float maxXL = (getRect().x + linkRect.width + 5) / w;
        float maxYL = (getRect().y + linkRect.height + 5) / h;
        if ((x <= maxXL) && (y <= maxYL)) {
          return link;
        }
      }
      return null;
    }

  }

  /**
   * An axis-aligned box stored as origin plus size.
   */
  public static class Rect implements Serializable {

    private static final long serialVersionUID = 1L;

    public Rect() {
      x = 0;
      y = 0;
      width = 0;
      height = 0;
    }

    public Rect(float x, float y, float w, float h) {
      this.x = x;
      this.y = y;
      width = w;
      height = h;
    }

    /**
     * Each of the four strings is parsed on its own, so one bad or empty value becomes 0 without
     * affecting the others.
     */
    public static Rect parse(String t, String b, String w, String h) {
      final Rect rect = new Rect();
      rect.x = parse(t);
      rect.y = parse(b);
      rect.width = parse(w);
      rect.height = parse(h);
      return rect;
    }

    /**
     * Converts origin plus size into edges: (10, 20, 30, 40) gives left 10, top 20, right 40,
     * bottom 60.
     */
    public RectF getRect() {
      return new RectF(x, y, x + width, y + height);
    }

    public float x, y, width, height;

    /**
     * An empty string gives 0 without parsing. A decimal comma is retried as a point, so "1,5"
     * gives 1.5. If the retry also fails, the value is printed to stderr and 0 is returned.
     */
    public static float parse(String t) {
      float ret = 0;
      if (t.length() > 0) {
        try {
          ret = Float.parseFloat(t);
        } catch (NumberFormatException e) {
          final String test = t.replace(',', '.');
          try {
            ret = Float.parseFloat(test);
          } catch (NumberFormatException e1) {
            System.err.println("Illegal Value: " + t + " (" + test + ")");
          }
        }
      }
      return ret;
    }

  }

  public static class Link implements Serializable {

    private static final long serialVersionUID = 1L;
    public String Type;
    public String Href;
    public String Text;

    public String getType() {
      return Type;
    }

    public void setType(String type) {
      Type = type;
    }

    public String getHref() {
      return Href;
    }

    public void setHref(String href) {
      Href = href;
    }

    public String getText() {
      return Text;
    }

    public void setText(String text) {
      Text = text;
    }

  }

  /**
   * Pairs a link with its box on the page; getLinkRectDimension reads only the size of the first
   * entry.
   */
  public static class LinkRect implements Serializable {

    public Rect rect = new Rect();
    public Link link = new Link();

  }

  /**
   * One page: its element list, its full size in rect (the unit that every element rect uses), a
   * lock flag and a free data slot.
   */
  public static class Page implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only titel, ressort and path start as ""; nummer, pdf, vorschaubild and vollbild stay null
     * until the constructor or a setter sets them.
     */
    private String nummer, pdf, vorschaubild, vollbild, titel = "",
        ressort = "", path = "";
    private Rect rect = new Rect();
    /**
     * If this holds a non-serializable object, serializing the page in store throws
     * NotSerializableException, which store catches and logs.
     */
    public Object data = null;
    private ArrayList<PageElem> elems = new ArrayList<PageElem>();
    private PageElem actElem = null;
    private boolean isLocked = false;
    private int position = 0;
    private ArrayList<LinkRect> linkRects = new ArrayList<LinkRect>();

    public Page(String n, String p, String v) {
      nummer = n;
      pdf = p;
      vorschaubild = v;
    }

    /**
     * An atomic test-and-set on the page monitor: the first caller gets true and holds the lock
     * until LockDone, and any caller before that gets false.
     */
    public synchronized boolean canLock() {
      if (!isLocked) {
        return (isLocked = true);
      } else {
        return false;
      }
    }

    /**
     * Releases the lock and records the result path, from which getPreview is built.
     */
    public synchronized void LockDone(String path) {
      isLocked = false;
      setPath(path);
    }

    @Override
    public String toString() {
      return "Seite " + nummer + " (" + titel + "): " + pdf + ", " + elems.size() + " Elemente";
    }

    /**
     * Requires vollbild to be set; for example "p 1.jpg" gives "textModePage-p+1.xhtml".
     */
    public String getTextModeUrl() {
      return "textModePage-"
          + URLEncoder.encode(this.vollbild).replaceAll(".jpg", ".xhtml");
    }

    public int getPosition() {
      return position;
    }

    public void setPosition(int pos) {
      position = pos;
    }

    /**
     * Scales an element rect from page units to a view of width by height. For a page of 200x100,
     * a view of 400x300 and an element (10, 10, 20, 20), the scales are 2 and 3, which gives
     * RectF(20, 30, 60, 90). A page size of 0 yields infinite or NaN values.
     */
    public RectF transform(float width, float height, Rect elem) {
      final float scalew = width / this.rect.width;
      final float scaleh = height / this.rect.height;
      final float sx = scalew * elem.x;
      final float sy = scaleh * elem.y;
      final float sw = scalew * elem.width;
      final float sh = scaleh * elem.height;
      return new RectF(sx, sy, sx + sw, sy + sh);
    }

    /**
     * Applies the same scaling multiplied by zoom, widens the right and bottom edges by twice the
     * fractional part of the origin, and rounds outward to whole pixels. For scale 1 and element
     * (10.4, 0, 5, 5), the right edge becomes 10.4 + 5 + 0.8 = 16.2, which gives left 10 and right
     * 17.
     */
    public android.graphics.Rect transform(float width, float height,
        Rect elem, float zoom) {
      final float scalew = (width / this.rect.width) * zoom;
      final float scaleh = (height / this.rect.height) * zoom;
      final float sx = scalew * elem.x;
      final float sy = scaleh * elem.y;
      final float sw = scalew * elem.width;
      final float sh = scaleh * elem.height;
      final float diffx = sx - (int) sx;
      final float diffy = sy - (int) sy;
      final RectF erg = new RectF(sx, sy, sx + sw + 2 * diffx, sy + sh + 2
          * diffy);
      final android.graphics.Rect dst = new android.graphics.Rect();
      erg.roundOut(dst);
      return dst;
    }

    public String getNummer() {
      return nummer;
    }

    public void setNummer(String nummer) {
      this.nummer = nummer;
    }

    /**
     * Returns the URL-encoded name, or "" when pdf is unset.
     */
    public String getPdf() {
      return pdf != null ? URLEncoder.encode(pdf) : "";
    }

    public void setPdf(String pdf) {
      this.pdf = pdf;
    }

    /**
     * path is "" until LockDone or setPath runs, which would give just ".100".
     */
    public String getPreview() {
      return path + ".100";
    }

    public String getPath() {
      return path;
    }

    public void setPath(String pdf) {
      path = pdf;
    }

    public String getVorschaubild() {
      return vorschaubild != null ? URLEncoder.encode(vorschaubild) : "";
    }

    /**
     * Replaces every "gif" in the raw, unencoded name with "obj"; vorschaubild must not be null.
     */
    public String getVorschauPath() {
      return vorschaubild.replaceAll("gif", "obj");
    }

    public void setVorschaubild(String vorschaubild) {
      this.vorschaubild = vorschaubild;
    }

    public String getVollbild() {
      return vollbild;
    }

    public void setVollbild(String vollbild) {
      this.vollbild = vollbild;
    }

    public ArrayList<PageElem> getElems() {
      return elems;
    }

    /**
     * Returns a new list in the original order; changing it does not change elems.
     */
    public ArrayList<PageElem> getElems(boolean isArticle) {
      final ArrayList<PageElem> list = new ArrayList<PageElem>();
      final int len = elems.size();
      for (int i = 0; i < len; i++) {
        final PageElem act = elems.get(i);
        if (act.isArtikel == isArticle) {
          list.add(act);
        }
      }
      return list;
    }

    public boolean hasArticle() {
      final int len = elems.size();
      for (int i = 0; i < len; i++) {
        final PageElem act = elems.get(i);
        if (act.isArtikel) {
          return true;
        }
      }
      return false;
    }

    public void setElems(ArrayList<PageElem> elems) {
      this.elems = elems;
    }

    /**
     * The added element becomes the current one that getElem returns.
     */
    public void addElem(PageElem act) {
      actElem = act;
      elems.add(act);
    }

    public String getRessort() {
      return ressort;
    }

    public void setRessort(String ressort) {
      this.ressort = ressort;
    }

    public synchronized Object getData() {
      return data;
    }

    public synchronized void setData(Object data) {
      this.data = data;
    }

    /**
     * The fallback is a new detached element whose rect is null and whose ident is "".
     */
    public PageElem getElem() {
      return (actElem != null) ? actElem : new PageElem(null, false, "");
    }

    /**
     * Finds the first element whose ident equals e's, then returns the next element of the same
     * kind (article or not), wrapping to the start. An element that is the only one of its kind
     * returns itself. Returns null when no ident matches; elements with a null ident throw.
     */
    public PageElem next(PageElem e) {
      int i;
      final int len = elems.size();
      for (i = 0; i < len; i++) {
        final PageElem act = elems.get(i);
        if (act.getIdent().equals(e.getIdent())) {
          int j;
          for (j = (i + 1); j < len; j++) {
            final PageElem elem = elems.get(j);
            if (elem.isArtikel == act.isArtikel) {
              return elem;
            }
          }
          for (j = 0; j < len; j++) {
            final PageElem elem = elems.get(j);
            if (elem.isArtikel == act.isArtikel) {
              return elem;
            }
          }
          return elems.get(0);
        }
      }
      return null;
    }

    /**
     * Mirrors next: steps backwards to the previous element of the same kind and wraps to the end.
     */
    public PageElem prev(PageElem e) {
      int i;
      final int len = elems.size();
      for (i = 0; i < len; i++) {
        final PageElem act = elems.get(i);
        if (act.getIdent().equals(e.getIdent())) {
          int j;
          for (j = (i - 1); j >= 0; j--) {
            final PageElem elem = elems.get(j);
            if (elem.isArtikel == act.isArtikel) {
              return elem;
            }
          }
          for (j = (len - 1); j >= 0; j--) {
            final PageElem elem = elems.get(j);
            if (elem.isArtikel == act.isArtikel) {
              return elem;
            }
          }
          return elems.get(elems.size() - 1);
        }
      }
      return null;
    }

    public String getTitel() {
      return titel;
    }

    public void setTitel(String titel) {
      this.titel = titel;
    }

    public Rect getRect() {
      return rect;
    }

    public void setRect(Rect rect) {
      this.rect = rect;
    }

    /**
     * Returns null when the page's only element is a non-article, and otherwise returns the result
     * of findElem.
     */
    public PageElem findElemIgnoreImage(float x, float y) {
      // Zeigt nur auf eine Imagebox
      if ((elems.size() == 1) && (!elems.get(0).isArtikel())) {
      } else {
        return findElem(x, y);
      }
      return null;
    }

    /**
     * x and y are fractions of the page size, because element bounds are divided by it. A page
     * size of 0 falls back to 100. Among overlapping hits, an article beats a non-article;
     * between two of the same kind the smaller area wins.
     */
    public PageElem findElem(float x, float y) {
      // Holds the best hit so far; it is replaced only by the rule described above.
      PageElem last = null;
      float w, h;
      if (rect.width != 0) {
        w = rect.width;
      } else {
        w = 100;
      }
      if (rect.height != 0) {
        h = rect.height;
      } else {
        h = 100;
      }
      int i;
      final int len = elems.size();

      // The size of the first registered link rect serves as the hit box for every link test in
      // this loop.
      final Rect linkRect = getLinkRectDimension();
      for (i = 0; i < len; i++) {
        final PageElem act = elems.get(i);

        // Element bounds become page fractions: with a page width of 200, an element at x 50 with
        // width 100 spans 0.25 to 0.75.
        float minX = act.getRect().x / w;
        float minY = act.getRect().y / h;
        float maxX = (act.getRect().x + act.getRect().width) / w;
        float maxY = (act.getRect().y + act.getRect().height) / h;

        if ((x >= minX) && (y >= minY) && (x <= maxX) && (y <= maxY)) {
          if (last != null) {
            final float dimlast = last.getRect().width * last.getRect().height;
            final float dim = act.getRect().width * act.getRect().height;
            if ((!last.isArtikel() && act.isArtikel()) || (last.isArtikel() == act.isArtikel() && dim < dimlast)) {
              // If the new winner has no links of its own but the previous hit has, the winner
              // takes the previous hit's list and selection and is marked isLinkinSub. This
              // changes the element permanently, so later hasOriginLinks calls return false for
              // it.
              if (!act.hasOriginLinks() && last.hasLinks()) {
                act.setLinks(last.getLinks());
                act.setLinkinSub(true);
                act.setSelLink(last.getSelLink());
              } else if (act.hasLinks()) {
                act.setSelLink(act.hasTouchedLink(linkRect, x, y, w, h));
              }
              last = act;
            }
          } else {
            // The first hit always becomes the winner and gets its link selection computed.
            last = act;
            last.setSelLink(last.hasTouchedLink(linkRect, x, y, w, h));
          }
        }
      }
      return last;
    }

    /**
     * Returns the first article, other than elem by ident, whose rect overlaps elem's.
     * RectF.intersect counts only overlap with positive area and also shrinks its temporary
     * receiver, which is discarded.
     */
    public PageElem getIncluding(PageElem elem) {
      final RectF included = elem.getRect().getRect();
      PageElem candidate;
      int i;
      final int len = elems.size();
      for (i = 0; i < len; i++) {
        candidate = elems.get(i);
        if (candidate.isArtikel()
            && !candidate.getIdent().equals(elem.getIdent())
            && candidate.getRect().getRect().intersect(included)) {
          return candidate;
        }
      }
      return null;
    }

    /**
     * Matches when ident contains the element's text-mode URL, either as given or after
     * URL-encoding ident; for example a path ending in "article-a+b.xhtml" matches the article
     * whose ident is "a b.xml". The first match in list order wins.
     */
    public PageElem findElem(String ident) {
      PageElem elem;
      int i, len = (elems != null) ? elems.size() : 0;
      for (i = 0; i < len; i++) {
        elem = elems.get(i);
        int idx1 = ident.indexOf(elem.getTextModeUrl());
        int idx2 = URLEncoder.encode(ident).indexOf(elem.getTextModeUrl());
        if ((idx1 >= 0) || (idx2 >= 0)) {
          return elem;
        }
      }
      return null;
    }

    /**
     * Copies the same url into every element of the page.
     */
    public void setPageUrl(String url) {
      PageElem act;
      int i, len = (elems != null) ? elems.size() : 0;
      for (i = 0; i < len; i++) {
        act = elems.get(i);
        act.setPageUrl(url);
      }
    }

    /**
     * Includes elements whose links were copied in by findElem as well as those with their own.
     */
    public ArrayList<PageElem> getLinks() {
      final ArrayList<PageElem> ret = new ArrayList<PageElem>();
      PageElem act;
      int i, len = (elems != null) ? elems.size() : 0;
      for (i = 0; i < len; i++) {
        act = elems.get(i);
        if (act.hasLinks()) {
          ret.add(act);
        }
      }
      return ret;
    }

    public void resetLinkRect() {
      linkRects = new ArrayList<LinkRect>();
    }

    public void addLinkRect(Rect linkRect, Link link) {
      final LinkRect entry = new LinkRect();
      entry.link = link;
      entry.rect = linkRect;
      linkRects.add(entry);
    }

    /**
     * Uses only the first entry's size and drops its position; an empty list gives a 0x0 box, so
     * link tests then apply only the 5-unit margin.
     */
    public Rect getLinkRectDimension() {
      final Rect myRect = new Rect();
      if ((linkRects != null) && (linkRects.size() > 0)) {
        myRect.width = linkRects.get(0).rect.width;
        myRect.height = linkRects.get(0).rect.height;
      }
      return myRect;
    }

  }

  private String verlag = "", publikation = "", nummer = "", datum = "";
  private ArrayList<Page> pages = new ArrayList<Page>();
  private Page actPage = null;
  /**
   * Only grows through setLoaded; setForceLoaded can also lower it.
   */
  private int loaded = 0;
  private boolean ready = true;
  private long errors = 0;

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  /**
   * Deletes any existing file, then serializes this PageList with all its pages, elements and
   * links. IOExceptions are caught and logged rather than rethrown, and by then the old file has
   * already been deleted.
   */
  public void store(String path) throws IOException {
    try {
      final File myFile = new File(path);
      if (myFile.exists()) {
        myFile.delete();
      }
      final OutputStream file = new FileOutputStream(path);
      final OutputStream buffer = new BufferedOutputStream(file);
      final ObjectOutput output = new ObjectOutputStream(buffer);
      try {
        output.writeObject(this);
      } finally {
        // Closing in finally also flushes the buffered bytes to the file.
        output.close();
      }
    } catch (IOException ex) {
      Log.e("PageList", "Cannot perform output.", ex);
    }
  }

  /**
   * Reads back a graph written by store. Class-not-found and I/O failures are logged and rethrown
   * as a plain Exception that carries only the message.
   */
  public static PageList createFromFile(String name) throws Exception {
    try {
      final InputStream file = new FileInputStream(name);
      final InputStream buffer = new BufferedInputStream(file);
      final ObjectInput input = new ObjectInputStream(buffer);
      try {
        return (PageList) input.readObject();
      } finally {
        input.close();
      }
    } catch (ClassNotFoundException ex) {
      Log.e("VerlagsAuswahl", "Cannot perform input. Class not found.", ex);
      throw new Exception(ex.getMessage());
    } catch (IOException ex) {
      Log.e("VerlagsAuswahl", "Cannot perform input.", ex);
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Joins verlag, publikation and datum with underscores, so "a", "b" and "c" give "a_b_c"; nummer
   * is not part of it.
   */
  public String getIdent() {
    return verlag + "_" + publikation + "_" + datum;
  }

  /**
   * Matches pages by nummer and returns the following page, wrapping from the last page to the
   * first; returns null when there is no match.
   */
  public Page next(Page aPage) {
    int i;
    final int len = pages.size();
    for (i = 0; i < len; i++) {
      final Page act = pages.get(i);
      if (act.getNummer().equals(aPage.getNummer())) {
        return (i < pages.size() - 1) ? pages.get(i + 1) : pages.get(0);
      }
    }
    return null;
  }

  /**
   * Searches from the end, so with duplicate numbers the last match counts; wraps from the first
   * page to the last.
   */
  public Page prev(Page aPage) {
    int i;
    final int len = pages.size();
    for (i = (len - 1); i >= 0; i--) {
      final Page act = pages.get(i);
      if (act.getNummer().equals(aPage.getNummer())) {
        return (i > 0) ? pages.get(i - 1) : pages.get(pages.size() - 1);
      }
    }
    return null;
  }

  public String getVerlag() {
    return verlag;
  }

  public void setVerlag(String verlag) {
    this.verlag = verlag;
  }

  public String getPublikation() {
    return publikation;
  }

  public void setPublikation(String publikation) {
    this.publikation = publikation;
  }

  public String getNummer() {
    return nummer;
  }

  public void setNummer(String nummer) {
    this.nummer = nummer;
  }

  public String getDatum() {
    return datum;
  }

  public void setDatum(String datum) {
    this.datum = datum;
  }

  /**
   * position is the list index at the time of adding, and the page becomes the current one
   * returned by getPage().
   */
  public void addPage(Page act) {
    act.setPosition(pages.size());
    actPage = act;
    pages.add(act);
  }

  /**
   * The fallback is a new, unlisted page numbered "0".
   */
  public Page getPage() {
    return (actPage != null) ? actPage : new Page("0", "", "");
  }

  public ArrayList<Page> getPages() {
    return pages;
  }

  /**
   * A null argument gives the first page, or null when the list is empty; any other argument is
   * returned unchanged.
   */
  public Page getPage(Page ori) {
    if (ori == null) {
      final int pos = (ori != null) ? ori.getPosition() : 0;
      ori = ((pos >= 0) && (pos < pages.size())) ? pages.get(pos) : ori;
    }
    return ori;
  }

  /**
   * Returns 0 both for the first page and when no page matches.
   */
  public int findPagePosition(String number) {
    int i, len = (pages != null) ? pages.size() : 0;
    for (i = 0; i < len; i++) {
      final Page act = pages.get(i);
      if (act.getNummer().equals(number)) {
        return i;
      }
    }
    return 0;
  }

  public ArrayList<Page> getPages(boolean textmode) {
    if (textmode && !textmode) {
      final ArrayList<Page> ret = new ArrayList<Page>();
      final int len = pages.size();
      for (int i = 0; i < len; i++) {
        final Page act = pages.get(i);
        if (act.hasArticle()) {
          ret.add(act);
        }
      }
      return ret;
    } else {
      return pages;
    }
  }

  public void setPages(ArrayList<Page> pages) {
    this.pages = pages;
  }

  public int getLoaded() {
    return loaded;
  }

  /**
   * Keeps the larger value: with loaded at 5, setLoaded(3) leaves 5 and setLoaded(7) sets 7.
   */
  public void setLoaded(int newLoaded) {
    if (newLoaded > loaded) {
      loaded = newLoaded;
    }
  }

  public void setForceLoaded(int l) {
    loaded = l;
  }

  public long getErrors() {
    return errors;
  }

  public void setErrors(long errors) {
    this.errors = errors;
  }

}
