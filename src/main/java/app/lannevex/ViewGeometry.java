/*
 * Static helpers that give half of a view's laid-out width or height, measured from its edges.
 */
package app.lannevex;

import android.view.View;

public abstract class ViewGeometry {

	public static float getHalfWidth(View view) {
		// The difference is halved in integer arithmetic before it becomes a float, so a width of
		// 7 yields 3.0.
		return Math.abs((view.getRight() - view.getLeft()) / 2);
	}

	public static float getHalfHeight(View view) {
		return Math.abs((view.getBottom() - view.getTop()) / 2);
	}
}
