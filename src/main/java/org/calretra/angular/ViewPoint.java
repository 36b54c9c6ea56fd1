/*
 * Holds a planar position and the game view it belongs to.
 */
package org.calretra.angular;

class ViewPoint {
	final theview view;

	float posX, posY;

	ViewPoint(final theview view) {
		this.view = view;
	}

};
