/*
 * Finds four corner points of a dark shape in a BitMatrix. A constructor fixes a starting square
 * around a point, by default a size-10 box at the image centre, and rejects a square that leaves
 * the image. detect widens local copies of that square right, bottom, left and top in turn until a
 * full pass meets no black on any border. It then walks diagonals inward from each box corner with
 * findBlackPoint and nudges each hit by one pixel. containsBlackOnLine tests a single border row
 * or column, and a box reaching the image edge or a corner without black ends in
 * NotFoundException.
 */
package detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * <p>Grows a rectangle outward from a start point until none of its borders contains
 * a black pixel, then locates a black point near each of its corners.</p>
 */
final public class FinderDetector {

  /**
   * The box bounds are final, and detect copies them into locals, so repeated calls all start from
   * the same box.
   */
  public final BitMatrix image;

  public final int top;
  public final int left;
  public final int bottom;
  public final int right;
  public final int height;
  public final int width;

  /**
   * The start box is initSize wide and high. With
   * size 10 and centre (50, 40), the box spans x 45 to 55 and y 35 to 45.
   */
  public FinderDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
    this.image = image;
    this.height = image.getHeight();
    this.width = image.getWidth();
    // An odd initSize is rounded down by the halving, so 11 gives halfsize 5 and a box 10 pixels
    // across, the same as 10.
    int halfsize = initSize / 2;
    left = x - halfsize;
    right = x + halfsize;
    top = y - halfsize;
    bottom = y + halfsize;
    // Rows run from 0 to height minus 1, so a box whose bottom equals height already lies outside
    // and is rejected.
    if (top < 0 || left < 0 || bottom >= this.height || right >= this.width) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  public FinderDetector(BitMatrix image) throws NotFoundException {
    // With the default size-10 box at the centre, an image under 11 pixels wide or high fails
    // here.
    this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
  }

  /**
   * Both ends are inclusive; horizontal scans x from..to along row const_val, otherwise y from..to
   * down column const_val, stopping at the first black pixel.
   */
  public boolean containsBlackOnLine(boolean horizontal, int from, int to, int const_val) {
    BitMatrix mtx = image;
    if (horizontal) {
      for (int x = from; x <= to; x++) {
        if (mtx.get(x, const_val)) {
          return true;
        }
      }
    } else {
      for (int y = from; y <= to; y++) {
        if (mtx.get(const_val, y)) {
          return true;
        }
      }
    }
    return false;
  }

  public ResultPoint[] detect() throws NotFoundException {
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

    // Growing one side lengthens the other borders, which can then touch black again, so passes
    // repeat until one adds no black anywhere.
    while (aBlackPointFoundOnBorder) {

      aBlackPointFoundOnBorder = false;

      // .....
      // .   |
      // .....
      boolean rightBorderNotWhite = true;
      // The column moves while it holds black or while no black has yet been seen on this side;
      // e.g. from right 55 with black in columns 60 to 70, it slides through white to 60, crosses
      // the black and stops on 71, the first white column after it.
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

      // A side that reaches the image edge, whether or not it met black, ends the search with
      // NotFoundException.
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
      throw NotFoundException.getNotFoundInstance();
    }

    // maxSize, the box width, also bounds the diagonal search at every corner.
    int maxSize = right - left;

    ResultPoint z = null;
    //go up right down
    for (int i = 1; i < maxSize && z == null; i++) {
      // Each pass samples a diagonal that cuts the bottom-left corner i pixels along both edges
      // and moves inward as i grows, so the first hit is the black pixel nearest that corner.
      z = findBlackPoint(left, bottom - i, left + i, bottom);
    }

    if (z == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint t = null;
    //go down right up
    for (int i = 1; i < maxSize && t == null; i++) {
      // The same inward diagonal search runs from the top-left corner.
      t = findBlackPoint(left, top + i, left + i, top);
    }

    if (t == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint x = null;
    //go down left up
    for (int i = 1; i < maxSize && x == null; i++) {
      // The same search runs from the top-right corner.
      x = findBlackPoint(right, top + i, right - i, top);
    }

    if (x == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint y = null;
    //go up left down
    for (int i = 1; i < maxSize && y == null; i++) {
      // The same search runs from the bottom-right corner.
      y = findBlackPoint(right, bottom - i, right - i, bottom);
    }

    if (y == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    // The offsets depend on whether the bottom-right hit lies left of the middle column; with
    // width 100 and y.getX() 40 the first set is used, otherwise the second.
    if (y.getX() < (width / (float) 2)) {
      ResultPoint[] corners = new ResultPoint[4];
      corners[0] = new ResultPoint(t.getX() - 1, t.getY() + 1);
      corners[1] = new ResultPoint(z.getX() + 1, z.getY() + 1);
      corners[2] = new ResultPoint(x.getX() - 1, x.getY() - 1);
      corners[3] = new ResultPoint(y.getX() + 1, y.getY() - 1);
      return corners;
    } else {
      ResultPoint[] corners = new ResultPoint[4];
      corners[0] = new ResultPoint(t.getX() + 1, t.getY() + 1);
      corners[1] = new ResultPoint(z.getX() + 1, z.getY() - 1);
      corners[2] = new ResultPoint(x.getX() - 1, x.getY() + 1);
      corners[3] = new ResultPoint(y.getX() - 1, y.getY() - 1);
      return corners;
    }
  }

  public ResultPoint findBlackPoint(float x1, float y1, float x2, float y2) {
    // The sample count is the rounded segment length, so steps are about one pixel; j stops before
    // npoints, so the end (x2, y2) is never tested, and equal ends give zero samples and null.
    int npoints = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
    float xspace = (x2 - x1) / npoints;
    float yspace = (y2 - y1) / npoints;
    for (int j = 0; j < npoints; j++) {
      int x = MathUtils.round(x1 + (j * xspace));
      int y = MathUtils.round(y1 + (j * yspace));
      if (this.image.get(x, y)) {
        return new ResultPoint(x, y);
      }
    }
    return null;
  }
}
