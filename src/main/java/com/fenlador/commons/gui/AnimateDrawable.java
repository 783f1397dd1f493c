package com.fenlador.commons.gui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.ArrayList;

/**
 * A drawable drawn under the current transformation of its animations, the first one given to
 * the constructor; each later animation is applied outside the earlier ones (a rotation about the
 * drawable's centre, then a translation, turns the object where it goes).
 */
public class AnimateDrawable {
    private final Drawable _drawable;
    private final ArrayList<Animation> _animations = new ArrayList<Animation>();
    private final Transformation _transformation = new Transformation();

    public AnimateDrawable(Drawable drawable, Animation animation) {
        _drawable = drawable;
        addAnimation(animation);
    }

    public void addAnimation(Animation animation) {
        _animations.add(animation);
    }

    public Animation getAnimation() {
        return _animations.get(0);
    }

    public void draw(Canvas canvas) {
        int saveCount = canvas.save();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Walks backwards, so the last animation is concatenated first and is therefore applied
        // outermost.
        for (int i = _animations.size() - 1; i >= 0; i--) {
            // The one transformation is shared, so it is cleared before each animation fills it.
            _transformation.clear();
            _animations.get(i).getTransformation(now, _transformation);
            canvas.concat(_transformation.getMatrix());
        }
        _drawable.draw(canvas);
        // Restores the canvas so that these matrices do not carry over into later drawing.
        canvas.restoreToCount(saveCount);
    }
}
