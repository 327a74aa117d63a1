/*
 * Holds the view size, the remote content size, the zoom scale and the pan offset, and derives
 * from them where the frame sits in the view. The frame is fitted inside the view, multiplied by
 * scale, centered and then shifted by panX and panY. toNormalized reverses that chain to turn view
 * pixels into 0-1 frame coordinates, and clampPan keeps the shifted frame within margins of the
 * view.
 */
package app.call;

import app.update.verify.UpdateHelper;
import kotlin.Pair;

/** Maps touch coordinates back into the remote video frame after zoom and pan. */
public final class ZoomPanState {
   public float scale;
   public int viewHeight;
   public int contentWidth;
   public int contentHeight;
   public float panX;
   public float panY;
   public int viewWidth;

   /**
    * Scale that fits the content inside the view while keeping its aspect ratio, or 0 when any of
    * the four sizes is 0 or less; for example, a 400x400 view and 1280x720 content give
    * min(0.3125, 0.556) = 0.3125.
    */
   public final float fitScale() {
      int smallest = this.viewWidth;
      int[] sizes = new int[]{this.viewHeight, this.contentWidth, this.contentHeight};

      for(int index = 0; index < 3; ++index) {
         smallest = Math.min(smallest, sizes[index]);
      }

      float fit = (float)0;
      if (smallest > 0) {
         fit = Math.min((float)this.viewWidth / (float)this.contentWidth, (float)this.viewHeight / (float)this.contentHeight);
      }

      return fit;
   }

   /**
    * Caps zoom at 8, or lower so that the zoomed frame's longer side stays within 4096 pixels, but
    * never below 1; for example, fit 0.3125 and 1280 wide give 4096 / 400 = 10.24, so the cap of 8
    * applies.
    */
   public final float maxScale() {
      float max = 8.0F;
      if (this.fitScale() > (float)0) {
         float largest = (float)Math.max(this.contentWidth, this.contentHeight);
         max = Math.min((float)8, 4096.0F / (this.fitScale() * largest));
         if (max < 1.0F) {
            max = 1.0F;
         }
      }

      return max;
   }

   /**
    * Sets the scale so the frame width fills the view width, then re-centers it, and does nothing
    * while sizes are unknown; for example, an 800x400 view and 720x1280 content give fit 0.3125
    * and scale 800 / 225 = 3.56.
    */
   public final void resetZoom() {
      if (!(this.fitScale() <= (float)0)) {
         this.scale = UpdateHelper.clampFloat((float)this.viewWidth / (this.fitScale() * (float)this.contentWidth), 1.0F, this.maxScale());
         this.panX = 0.0F;
         this.panY = 0.0F;
         this.clampPan();
      }
   }

   public final float scaledHeight() {
      return (float)this.contentHeight * this.fitScale() * this.scale;
   }

   /**
    * Left edge of the frame in view pixels: centered first, then shifted by panX.
    */
   public final float offsetX() {
      return ((float)this.viewWidth - this.scaledWidth()) / 2.0F + this.panX;
   }

   /**
    * Keeps the frame's left edge between margin and viewWidth - margin - scaledWidth (whichever is
    * smaller first), then subtracts the centered position to get a pan range, and does the same
    * vertically; margin is 18% of the shorter view side. For example, a 400 view with an 800 frame
    * gives margin 72, a left edge within [-472, 72] and panX within [-272, 272].
    */
   public final void clampPan() {
      if (!(this.scaledWidth() <= (float)0) && !(this.scaledHeight() <= (float)0)) {
         // Keep at least a margin of the frame inside the view on every side.
         float margin = UpdateHelper.clampFloat(0.18F, 0.0F, 0.3F) * (float)Math.min(this.viewWidth, this.viewHeight);
         float width = (float)this.viewWidth;
         float scaledWidth = this.scaledWidth();
         float centerX = (width - scaledWidth) / (float)2;
         float farX = width - margin - scaledWidth;
         this.panX = UpdateHelper.clampFloat(this.panX, Math.min(margin, farX) - centerX, Math.max(margin, farX) - centerX);
         float height = (float)this.viewHeight;
         float scaledHeight = this.scaledHeight();
         float centerY = (height - scaledHeight) / (float)2;
         float farY = height - margin - scaledHeight;
         this.panY = UpdateHelper.clampFloat(this.panY, Math.min(margin, farY) - centerY, Math.max(margin, farY) - centerY);
      }
   }

   public final float offsetY() {
      return ((float)this.viewHeight - this.scaledHeight()) / 2.0F + this.panY;
   }

   public final float scaledWidth() {
      return (float)this.contentWidth * this.fitScale() * this.scale;
   }

   /**
    * Converts a view point to frame fractions, 0 at the left or top and 1 at the right or bottom,
    * and returns null when the frame has no size. Unclamped, a point off the frame also gives
    * null; clamped, it is pulled to the nearest edge, so x = -0.2 becomes 0.
    */
   public final Pair toNormalized(boolean clampToFrame, float x, float y) {
      if (!(this.scaledWidth() <= (float)0) && !(this.scaledHeight() <= (float)0)) {
         float normalizedX = (x - this.offsetX()) / this.scaledWidth();
         float normalizedY = (y - this.offsetY()) / this.scaledHeight();
         if (clampToFrame) {
            Float clampedX = UpdateHelper.clampFloat(normalizedX, (float)0, 1.0F);
            Float clampedY = UpdateHelper.clampFloat(normalizedY, (float)0, 1.0F);
            return new Pair(clampedX, clampedY);
         }

         if ((float)0 <= normalizedX && normalizedX <= 1.0F && (float)0 <= normalizedY && normalizedY <= 1.0F) {
            Float pointX = normalizedX;
            Float pointY = normalizedY;
            return new Pair(pointX, pointY);
         }
      }

      return null;
   }
}
