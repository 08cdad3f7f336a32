/*
 * Draws a small single-colour vector icon chosen by name. onDraw maps a 32-unit grid onto the
 * largest centred square in the view and then strokes or fills the shape for that name. Unknown
 * names fall to a default mast with arcs on both sides. The view is hidden from accessibility
 * services.
 */
package app.morse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import sk.calvivik.pocketmorse.MainActivity;

public final class IconView extends View {
  public final String name;
  public final int color;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public final Path path = new Path();

  public IconView(MainActivity activity, String name, int color) {
    super(activity);
    this.name = name;
    this.color = color;
    // Screen readers skip this view.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The save/restore pair brackets the translate and scale, so later drawing on the same canvas
    // is not shifted.
    canvas.save();
    // Icons are drawn on a 32x32 grid centred in the view.
    int size = Math.min(getWidth(), getHeight());
    // For a 200x100 view, size is 100, the offset is 50 across and 0 down, and the scale is 3.125
    // pixels per unit.
    canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
    canvas.scale(size / 32f, size / 32f);
    paint.setColor(color);
    // The stroke width is in grid units and scales with the view: at 64 px it draws 5.6 px lines.
    paint.setStrokeWidth(2.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.STROKE);
    // The path and paint are reused across draws, so both are reset here; the colour is set again
    // on every pass.
    path.reset();
    switch (name) {
      case "home" -> {
        path.moveTo(3, 15);
        path.lineTo(16, 4);
        path.lineTo(29, 15);
        canvas.drawPath(path, paint);
        // The roof and the walls are separate open paths, so the walls are not joined to the
        // roof's end points.
        path.reset();
        path.moveTo(7, 13);
        path.lineTo(7, 28);
        path.lineTo(25, 28);
        path.lineTo(25, 13);
        canvas.drawPath(path, paint);
        canvas.drawRect(13, 19, 19, 28, paint);
      }
      case "trophy" -> {
        path.moveTo(7, 5);
        path.lineTo(25, 5);
        path.lineTo(23, 16);
        path.quadTo(16, 25, 9, 16);
        path.close();
        // The cup is filled, then the style goes back to stroke for the stem, the base and the two
        // side arcs.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(16, 22, 16, 28, paint);
        canvas.drawLine(10, 29, 22, 29, paint);
        canvas.drawArc(2, 6, 12, 18, 90, 180, false, paint);
        canvas.drawArc(20, 6, 30, 18, -90, 180, false, paint);
      }
      case "gauge" -> {
        canvas.drawCircle(16, 16, 12, paint);
        canvas.drawLine(16, 16, 10, 8, paint);
      }
      case "book" -> {
        canvas.drawRoundRect(7, 3, 25, 28, 2, 2, paint);
        canvas.drawLine(11, 3, 11, 26, paint);
        canvas.drawLine(7, 24, 25, 24, paint);
      }
      case "fire" -> {
        path.moveTo(17, 2);
        path.cubicTo(23, 11, 7, 13, 15, 22);
        path.cubicTo(11, 14, 25, 12, 24, 8);
        path.cubicTo(37, 28, 10, 36, 7, 23);
        path.cubicTo(4, 13, 13, 14, 17, 2);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
      }
      case "award", "gear" -> {
        // Thirty-two points are placed 11.25 degrees apart. The radius alternates in runs of two
        // (indices 0 and 1 outer, 2 and 3 inner), giving 8 teeth: 14/11 for gear and 13/11 for
        // award.
        for (int index = 0; index < 32; index++) {
          double angle = index * Math.PI / 16;
          int radius = name.equals("gear")
              ? (index % 4 < 2 ? 14 : 11)
              : (index % 4 < 2 ? 13 : 11);
          float x = 16 + (float) Math.cos(angle) * radius;
          float y = 16 + (float) Math.sin(angle) * radius;
          if (index == 0) {
            path.moveTo(x, y);
          } else {
            path.lineTo(x, y);
          }
        }
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        if (name.equals("gear")) {
          // The hub is painted in a fixed dark colour instead of the view colour; the next onDraw
          // resets the colour.
          paint.setColor(0xFF0C2929);
          canvas.drawCircle(16, 16, 5, paint);
        }
      }
      case "lock" -> {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(7, 14, 25, 29, 3, 3, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(10, 3, 22, 22, 180, 180, false, paint);
      }
      case "wave" -> {
        // Seven bars stand 4 units apart from x=4 to x=28, centred on y=16; the 28-unit bar spans
        // 2 to 30.
        float[] heights = {7, 14, 22, 28, 18, 12, 7};
        for (int index = 0; index < heights.length; index++) {
          float x = 4 + index * 4;
          canvas.drawLine(x, 16 - heights[index] / 2, x, 16 + heights[index] / 2, paint);
        }
      }
      default -> {
        canvas.drawCircle(16, 10, 2, paint);
        canvas.drawLine(16, 13, 16, 28, paint);
        canvas.drawLine(11, 28, 21, 28, paint);
        for (int index = 0; index < 2; index++) {
          float radius = 8 + index * 6;
          // Each pass draws 70-degree arcs facing left (145 to 215) and right (-35 to 35) around
          // the top point, at radii 8 and then 14.
          canvas.drawArc(16 - radius, 10 - radius, 16 + radius, 10 + radius, 145, 70, false, paint);
          canvas.drawArc(16 - radius, 10 - radius, 16 + radius, 10 + radius, -35, 70, false, paint);
        }
      }
    }
    canvas.restore();
  }
}
