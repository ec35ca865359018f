package resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Reads the app's resources by id: strings, drawables, colours, dimensions and integers. AppBase
 * calls init with the application before anything reads through it.
 */
public class StringProvider {

    public static final StringProvider instance = new StringProvider();

    private Context context;

    public static StringProvider getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public int getColor(int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /** In whole pixels, the fraction dropped. */
    public int getDimension(int resId) {
        return context.getResources().getDimensionPixelOffset(resId);
    }

    public int getInteger(int resId) {
        return context.getResources().getInteger(resId);
    }

    public int getInt(int resId) {
        return getInteger(resId);
    }
}
