package com.norrano.skin.ui.activity.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/** A simple View providing a render callback to other classes. */
public class OverlayView extends View {
    public final List<DrawCallback> drawCallbacks = new LinkedList<DrawCallback>();

    public OverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public synchronized void draw(final Canvas canvas) {

        for (final DrawCallback callback : drawCallbacks) {
            callback.onDraw(canvas);
        }
    }

    /** Interface defining the callback for client classes. */
    public interface DrawCallback {
        void onDraw(final Canvas canvas);
    }
}
