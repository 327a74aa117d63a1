/*
 * Maps a grid of cells onto a view in pixels through one zoom and an offset; fitToView sets them,
 * easeOffsets bounds panning and screenToCell inverts the mapping.
 */
package app.model;

import app.update.verify.UpdateHelper;
import kotlin.Pair;

public final class ViewportTransform {
	public int columns = 1;
	public int rows = 1;
	public int viewWidth = 1;
	public int viewHeight = 1;
	public float offsetX;
	public float offsetY;
	public final float marginRatio = UpdateHelper.clampFloat(0.2f, 0.0f, 0.45f);
	public float zoom = 1.0f;

	public final void easeOffsets() {
		float cols = columns;
		float scale = zoom;
		float scaledRows = rows * scale;
		// With a 100 by 100 view and ratio 0.2 the margin is 20; 200 columns at zoom 1 give limitX
		// of minus 120, so offsetX is kept between minus 120 and 20.
		float margin = Math.min(viewWidth, viewHeight) * marginRatio;
		float currentX = offsetX;
		float limitX = viewWidth - margin - (cols * scale);
		offsetX = UpdateHelper.clampFloat(currentX, Math.min(margin, limitX), Math.max(margin, limitX));
		float currentY = offsetY;
		float limitY = viewHeight - margin - scaledRows;
		offsetY = UpdateHelper.clampFloat(currentY, Math.min(margin, limitY), Math.max(margin, limitY));
	}

	public final void fitToView() {
		float scale = Math.min((float) viewWidth / columns, (float) viewHeight / rows);
		if (scale < 0.05f) {
			scale = 0.05f;
		}
		zoom = scale;
		offsetX = (viewWidth - (columns * scale)) / 2.0f;
		offsetY = (viewHeight - (rows * scale)) / 2.0f;
	}

	public final Pair screenToCell(float x, float y) {
		// Floors, then clamps to the grid, so points outside the content map to the nearest edge
		// cell.
		return new Pair(Integer.valueOf(UpdateHelper.clampInt((int) Math.floor((x - offsetX) / zoom), 0, columns - 1)), Integer.valueOf(UpdateHelper.clampInt((int) Math.floor((y - offsetY) / zoom), 0, rows - 1)));
	}
}
