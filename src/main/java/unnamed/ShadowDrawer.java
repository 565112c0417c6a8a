/*
 * Paints soft shadows: a radial gradient for rounded corners and a vertical linear gradient for
 * straight edges. Both fade one base color through alpha 68, 20 and 0. setColors works out these
 * three shades, and each draw copies them into static color arrays that every instance shares.
 * Each draw saves the canvas, applies the given matrix, draws and then restores, and it also
 * changes the RectF that was passed in.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowDrawer {
  public final Path cornerPath = new Path();
  public int darkColor;
  public int midColor;
  public int lightColor;

  public final Paint edgePaint;
  public final Paint cornerPaint;
  public final Paint colorPaint;
  public static final int[] edgeColors = new int[3];
  public static final float[] edgeStops = new float[] {0f, .5f, 1f};
  public static final int[] cornerColors = new int[4];
  public static final float[] cornerStops = new float[] {0f, 0f, .5f, 1f};

  public ShadowDrawer() {
    this(Color.BLACK);
  }

  public ShadowDrawer(int baseColor) {
    setColors(baseColor);
    cornerPaint = new Paint(Paint.DITHER_FLAG);
    cornerPaint.setStyle(Paint.Style.FILL);
    colorPaint = new Paint();
    colorPaint.setColor(darkColor);
    // Copied after cornerPaint is set up, so it shares dither and fill style. colorPaint keeps the
    // dark color from construction; later setColors calls do not change it.
    edgePaint = new Paint(cornerPaint);
  }

  public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF cornerBounds, int shadow, float start, float sweep) {
    // A negative sweep picks the simple draw: a plain filled arc that is transparent at the center
    // and darkest at the rim. Otherwise the wedge of the original bounds is clipped out, the
    // bounds grow by shadow on every side, and the gradient runs from dark at the inner ring to
    // clear at the rim.
    final boolean simpleDraw = sweep < 0;
    final Path path = cornerPath;
    if(simpleDraw) {
      cornerColors[0] = 0;
      cornerColors[1] = lightColor;
      cornerColors[2] = midColor;
      cornerColors[3] = darkColor;
    } else {
      path.rewind();
      path.moveTo(cornerBounds.centerX(), cornerBounds.centerY());
      path.arcTo(cornerBounds, start, sweep);
      path.close();
      final float circleEnd = -shadow;
      cornerBounds.inset(circleEnd, circleEnd);
      cornerColors[0] = 0;
      cornerColors[1] = darkColor;
      cornerColors[2] = midColor;
      cornerColors[3] = lightColor;
    }
    // For example, grown bounds 40 wide with shadow 4 give 1 - 4/20 = 0.8, so the stops are {0,
    // 0.8, 0.9, 1} and the color covers only the outer fifth of the radius, which is the ring the
    // inset added.
    final float radiusScale = 1.f - shadow / (cornerBounds.width() / 2);
    cornerStops[1] = radiusScale;
    cornerStops[2] = radiusScale + (1 - radiusScale) / 2;
    cornerPaint.setShader(new RadialGradient(cornerBounds.centerX(), cornerBounds.centerY(), cornerBounds.width() / 2, cornerColors, cornerStops, Shader.TileMode.CLAMP));
    canvas.save();
    canvas.concat(matrix);
    if(!simpleDraw) canvas.clipPath(path, Region.Op.DIFFERENCE);
    canvas.drawArc(cornerBounds, start, sweep, true, cornerPaint);
    canvas.restore();
  }

  public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF bounds, int shadow) {
    // Together with the offset, this moves the top up by shadow and leaves the bottom where it
    // was. For example, top 10, bottom 20 and shadow 5 become top 5, bottom 20.
    bounds.bottom = bounds.bottom + shadow;
    bounds.offset(0, -shadow);
    edgeColors[0] = lightColor;
    edgeColors[1] = midColor;
    edgeColors[2] = darkColor;
    // Uses the second Paint so the shader set on cornerPaint for corners is left alone.
    edgePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, edgeColors, edgeStops, Shader.TileMode.CLAMP));
    canvas.save();
    canvas.concat(matrix);
    canvas.drawRect(bounds, edgePaint);
    canvas.restore();
  }

  public Paint getColorPaint() { return colorPaint;  }

  public void setColors(int color) {
    // Alpha values are out of 255, so the dark shade is about 27% opaque, the middle shade about
    // 8%, and the light shade fully transparent.
    darkColor = ColorUtils.setAlphaComponent(color, 68);
    midColor = ColorUtils.setAlphaComponent(color, 20);
    lightColor = ColorUtils.setAlphaComponent(color, 0);
  }
}
