package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Helpers to manage and copy tiles for use in offline maps.
 */
public class MapTileHelper
{
    private static final String TAG = LogTags.forClass(MapTileHelper.class);

    private static final int TEXT_SIZE_FACTOR = 14;
    private static final int TEXT_PADDING_FACTOR = 2;
    private static final float STROKE_WIDTH_SCALE = 3.5f;
    /**
     * -1 never equals a real scale, so the first createTextBitmap call always builds the paints.
     */
    private static float textScale = -1;
    private static int outlinePadding;
    private static final String MAP_TILES_DIR = "maptiles";
    private static final String MY_LOCATION_ENABLED_KEY = "map_mylocation_enabled";
    private static String[] cachedTileNames;

    private static Paint textPaint;
    private static Paint strokePaint = null;

    /**
     * Rebuilds both shared paints and the padding from textScale. Any later call with a different
     * scale replaces them for all subsequent bitmaps.
     */
    private static void updatePaints() {
        // Adjust parameters according to scale
        float scaledStrokeWidth = STROKE_WIDTH_SCALE * textScale;

        textPaint = new Paint();
        textPaint.setTextSize(TEXT_SIZE_FACTOR * textScale);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);

        // Copies the text paint so the outline gets the same size and anti-aliasing as the glyphs
        // it surrounds.
        strokePaint = new Paint(textPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0x99000000);
        strokePaint.setStrokeWidth(scaledStrokeWidth);
        // SRC writes the stroke's semi-transparent black directly into the bitmap rather than
        // blending it with the transparent background.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // Padding covers the stroke plus a margin on each side. For example, at scale 2 it is 2*2
        // + 3.5*2 = 11 px.
        outlinePadding = (int) Math.ceil(textScale * TEXT_PADDING_FACTOR + scaledStrokeWidth);
    }

    /**
     * Creates a transparent bitmap with the specified text.
     *
     * @param text The text to place in the bitmap.
     * @param scale The screen scale.
     * @return A transparent bitmap containing the specified text.
     */
    public static Bitmap createTextBitmap(String text, float scale)
    {
        if (scale != textScale) {
            textScale = scale;
            updatePaints();
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Width is measured from the text origin to the right bound. Height uses only the part
        // above the baseline, because top is negative there.
        int width = bounds.right + outlinePadding * 2;
        int height = Math.abs(bounds.top) + outlinePadding * 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The outline is drawn first so the white fill lands on top of it.
        canvas.drawText(text, outlinePadding, height - outlinePadding, strokePaint);
        canvas.drawText(text, outlinePadding, height - outlinePadding, textPaint);

        return bitmap;
    }

    /**
     * Returns true if the relative tile filename is a valid bundled tile.
     *
     * @param context
     * @param relativeTileName
     */
    public static boolean isTileInAssets(Context context, String relativeTileName)
    {
        // List of asset tiles; do this once for efficiency
        if (cachedTileNames == null) {
            try {
                // The asset listing is fetched once and kept for the process lifetime. If listing
                // fails, an empty array is cached, so every later lookup reports no bundled tiles.
                cachedTileNames = context.getAssets().list(MAP_TILES_DIR);
            } catch (IOException e) {
                cachedTileNames = new String[0];
            }
        }

        // Check if bundled with app
        for (String tileName : cachedTileNames) {
            if (tileName.equals(relativeTileName))
                return true;
        }

        return false;
    }

    /**
     * Copies a map tile into the app's files directory, if available.
     *
     * @param context
     * @param relativeTileName
     * @return True if tile could be successfully copied, false otherwise
     */
    public static boolean copyTileToFiles(Context context, String relativeTileName)
    {
        // Only names that appear in the asset listing are opened, so unknown names return false
        // without touching the assets.
        if (!isTileInAssets(context, relativeTileName)) {
            return false;
        }

        // Copy from assets to files
        try (InputStream in = context.getAssets().open(MAP_TILES_DIR + File.separator + relativeTileName)) {
            File destFile = getTileFile(context, relativeTileName);
            FileOutputStream out = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int read;
            try {
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gets a map tile file in the app's files directory, creating the tiles directory if needed.
     *
     * @param context
     * @param relativeTileName
     * @return
     */
    public static File getTileFile(Context context, String relativeTileName)
    {
        File tilesDir = new File(context.getFilesDir(), MAP_TILES_DIR);
        if (!tilesDir.exists()) {
            // The mkdirs result is not checked, so a failure only shows up when the file is later
            // opened.
            tilesDir.mkdirs();
        }

        return new File(tilesDir, relativeTileName);
    }

    public static void deleteTilesExcept(Context context, final ArrayList<String> relativeTileNamesList) {
        File tilesDir = new File(context.getFilesDir(), MAP_TILES_DIR);

        File[] files = tilesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String s) {
                // Files whose names are not in the list are selected for deletion. Names are
                // compared exactly as given.
                return !relativeTileNamesList.contains(s);
            }
        });
        // listFiles returns null when the tiles directory does not exist
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The result of delete is ignored, so undeletable files are silently left behind.
            file.delete();
        }
    }

    /**
     * Gets whether a map tile is present in the app's files directory.
     *
     * @param context
     * @param tileName The relative tile name.
     * @return
     */
    public static boolean isTileCached(Context context, String tileName)
    {
        // Because this goes through getTileFile, it also creates the tiles directory as a side
        // effect.
        return getTileFile(context, tileName).exists();
    }

    /**
     * Gets whether the mylocation layer is enabled in the open map(s).
     *
     * @param context
     * @return
     */
    public static boolean isMyLocationEnabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MY_LOCATION_ENABLED_KEY, false);
    }

    /**
     * Enables or disables mylocation layer in all open maps.
     *
     * @param context
     * @param enabled
     */
    public static void setMyLocationEnabled(Context context, boolean enabled)
    {
        AppLogFactory.getLogger(MapTileHelper.class).debug("Set my location enabled: " + enabled);
        // apply stores the value asynchronously, unlike the commit calls used in AppPrefs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(MY_LOCATION_ENABLED_KEY, enabled).apply();
    }
}
