package detector;

import j4.i_2;
import j4.p_2;

import o4.b_2;

/**
 * <p>Grows a rectangle outward from a start point until none of its borders contains
 * a black pixel, then locates a black point near each of its corners.</p>
 */
final public class FinderDetector {

  public final b_2 image;

  public final int top;
  public final int left;
  public final int bottom;
  public final int right;
  public final int height;
  public final int width;

  /**
   * The height parameter is the start box size, not the image height stored in this.height. With
   * size 10 and centre (50, 40), the box spans x 45 to 55 and y 35 to 45.
   */
  public FinderDetector(b_2 image, int height, int x, int y) throws i_2 {
    this.image = image;
    this.height = image.I;
    this.width = image.H;
    int halfsize = height / 2;
    left = x - halfsize;
    right = x + halfsize;
    top = y - halfsize;
    bottom = y + halfsize;
    // The start box must lie fully inside the image.
    if (top < 0 || left < 0 || bottom >= this.height || right >= this.width) {
      throw i_2.a();
    }
  }

  public FinderDetector(b_2 image) throws i_2 {
    this(image, 10, image.H / 2, image.I / 2);
  }

  /**
   * Checks from to to inclusive; const_val is the row when horizontal and the column otherwise.
   */
  public boolean containsBlackOnLine(boolean horizontal, int from, int to, int const_val) {
    b_2 mtx = image;
    if (horizontal) {
      for (int x = from; x <= to; x++) {
        if (mtx.b(x, const_val)) {
          return true;
        }
      }
    } else {
      for (int y = from; y <= to; y++) {
        if (mtx.b(const_val, y)) {
          return true;
        }
      }
    }
    return false;
  }

  public p_2[] detect() throws i_2 {
    int left = this.left;
    int right = this.right;
    int top = this.top;
    int bottom = this.bottom;

    boolean sizeExceeded = false;
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnRight = false;
    boolean atLeastOneBlackPointFoundOnBottom = false;
    boolean atLeastOneBlackPointFoundOnLeft = false;
    boolean atLeastOneBlackPointFoundOnTop = false;

    // The four sides repeat until a full round moves no border because of a hit. A side with no
    // hit yet keeps moving outward over empty lines; after its first hit it stops at the first
    // clear line.
    while (aBlackPointFoundOnBorder) {

      aBlackPointFoundOnBorder = false;

      // .....
      // .   |
      // .....
      boolean rightBorderNotWhite = true;
      while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
        rightBorderNotWhite = containsBlackOnLine(false, top, bottom, right);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnRight = true;
        } else if (!atLeastOneBlackPointFoundOnRight) {
          right++;
        }
      }

      // Any side reaching the image edge ends the search, and the detection fails.
      if (right >= width) {
        sizeExceeded = true;
        break;
      }

      // .....
      // .   .
      // .___.
      boolean bottomBorderNotWhite = true;
      while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
        bottomBorderNotWhite = containsBlackOnLine(true, left, right, bottom);
        if (bottomBorderNotWhite) {
          bottom++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBottom = true;
        } else if (!atLeastOneBlackPointFoundOnBottom) {
          bottom++;
        }
      }

      if (bottom >= height) {
        sizeExceeded = true;
        break;
      }

      // .....
      // |   .
      // .....
      boolean leftBorderNotWhite = true;
      while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
        leftBorderNotWhite = containsBlackOnLine(false, top, bottom, left);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnLeft = true;
        } else if (!atLeastOneBlackPointFoundOnLeft) {
          left--;
        }
      }

      if (left < 0) {
        sizeExceeded = true;
        break;
      }

      // .___.
      // .   .
      // .....
      boolean topBorderNotWhite = true;
      while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
        topBorderNotWhite = containsBlackOnLine(true, left, right, top);
        if (topBorderNotWhite) {
          top--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnTop = true;
        } else if (!atLeastOneBlackPointFoundOnTop) {
          top--;
        }
      }

      if (top < 0) {
        sizeExceeded = true;
        break;
      }
    }

    if (sizeExceeded) {
      throw i_2.a();
    }

    // This final box width limits the diagonal search at every corner.
    int maxSize = right - left;

    p_2 z = null;
    //go up right down
    for (int i = 1; i < maxSize && z == null; i++) {
      z = findBlackPoint(left, bottom - i, left + i, bottom);
    }

    if (z == null) {
      throw i_2.a();
    }

    p_2 t = null;
    //go down right up
    for (int i = 1; i < maxSize && t == null; i++) {
      t = findBlackPoint(left, top + i, left + i, top);
    }

    if (t == null) {
      throw i_2.a();
    }

    p_2 x = null;
    //go down left up
    for (int i = 1; i < maxSize && x == null; i++) {
      x = findBlackPoint(right, top + i, right - i, top);
    }

    if (x == null) {
      throw i_2.a();
    }

    p_2 y = null;
    //go up left down
    for (int i = 1; i < maxSize && y == null; i++) {
      y = findBlackPoint(right, bottom - i, right - i, bottom);
    }

    if (y == null) {
      throw i_2.a();
    }

    // Corner order is t, z, x, y in both branches. The else branch moves each point one pixel
    // toward the box interior; this branch uses other offsets.
    if (y.a < (width / (float) 2)) {
      p_2[] corners = new p_2[4];
      corners[0] = new p_2(t.a - 1, t.b + 1);
      corners[1] = new p_2(z.a + 1, z.b + 1);
      corners[2] = new p_2(x.a - 1, x.b - 1);
      corners[3] = new p_2(y.a + 1, y.b - 1);
      return corners;
    } else {
      p_2[] corners = new p_2[4];
      corners[0] = new p_2(t.a + 1, t.b + 1);
      corners[1] = new p_2(z.a + 1, z.b - 1);
      corners[2] = new p_2(x.a - 1, x.b + 1);
      corners[3] = new p_2(y.a - 1, y.b - 1);
      return corners;
    }
  }

  public p_2 findBlackPoint(float x1, float y1, float x2, float y2) {
    int npoints = g4.a_2.S(g4.a_2.p(x1, y1, x2, y2));
    float xspace = (x2 - x1) / npoints;
    float yspace = (y2 - y1) / npoints;
    // Samples start at (x1, y1) and exclude (x2, y2). When npoints is 0 the loop never runs and
    // null is returned.
    for (int j = 0; j < npoints; j++) {
      int x = g4.a_2.S(x1 + (j * xspace));
      int y = g4.a_2.S(y1 + (j * yspace));
      if (this.image.b(x, y)) {
        return new p_2(x, y);
      }
    }
    return null;
  }
}
