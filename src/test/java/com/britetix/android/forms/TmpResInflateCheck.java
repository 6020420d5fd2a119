package com.britetix.android.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

// TEMPORARY (res helper): inflates every layout under AppTheme and draws it to /tmp/res-shots.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpResInflateCheck {
    @Test
    public void inflateAll() throws Exception {
        androidx.appcompat.app.AppCompatActivity activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).get() instanceof androidx.appcompat.app.AppCompatActivity ? null : null;
        Context ctx = new ContextThemeWrapper(Robolectric.buildActivity(android.app.Activity.class).setup().get(), R.style.AppTheme);
        File out = new File("/tmp/res-shots");
        out.mkdirs();
        StringBuilder failures = new StringBuilder();
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            if (!new File("src/main/res/layout/" + name + ".xml").exists()) continue;
            try {
                FrameLayout parent = new FrameLayout(ctx);
                View v = androidx.appcompat.app.AppCompatDelegate.create(ctx, null, (androidx.appcompat.app.AppCompatCallback) null) == null ? null
                        : LayoutInflater.from(ctx).inflate(f.getInt(null), parent, false);
                parent.addView(v);
                parent.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST));
                parent.layout(0, 0, 360, Math.max(1, parent.getMeasuredHeight()));
                Bitmap b = Bitmap.createBitmap(360, Math.max(1, parent.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
                b.eraseColor(0xFFFFFFFF);
                parent.draw(new Canvas(b));
                try (FileOutputStream o = new FileOutputStream(new File(out, name + ".png"))) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                failures.append(name).append(": ").append(t).append(" / ").append(c).append('\n');
            }
        }
        System.out.println("FAILURES:\n" + failures);
    }
}
