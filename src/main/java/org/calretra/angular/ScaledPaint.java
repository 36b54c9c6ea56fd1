/*
 * A Paint whose reported font spacing is multiplied by the view's invScale, so line spacing
 * follows the view's scale.
 */
package org.calretra.angular;

import android.graphics.Paint;

final class ScaledPaint extends Paint
{
    final theview view;

    ScaledPaint(theview view) {
        super();
        this.view = view;
    }

    @Override
    public final float getFontSpacing()
    {
        return super.getFontSpacing() * view.invScale;
    }
}
