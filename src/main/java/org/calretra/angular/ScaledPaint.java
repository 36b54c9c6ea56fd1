package org.calretra.angular;

import android.graphics.Paint;

final class ScaledPaint extends Paint
{
    final theview view;

    ScaledPaint(theview a) {
        super();
        view = a;
    }

    @Override
    public final float getFontSpacing()
    {
        return super.getFontSpacing() * view.invScale;
    }
}
