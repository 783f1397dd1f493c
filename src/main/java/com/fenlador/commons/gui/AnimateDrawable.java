package com.fenlador.commons.gui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.ArrayList;

/**
 * A drawable drawn under the current transformation of its animations, the first one given to
 * the constructor.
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
        for (Animation animation : _animations) {
            _transformation.clear();
            animation.getTransformation(now, _transformation);
            canvas.concat(_transformation.getMatrix());
        }
        _drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
