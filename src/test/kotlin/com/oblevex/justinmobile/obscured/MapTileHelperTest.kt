/*
 * Checks the text bitmaps that MapTileHelper draws. It also checks its copying of bundled map
 * tiles from the maptiles asset folder into a files folder, the cache lookups on that folder and
 * the cleanup that keeps only the listed tiles.
 */
package com.oblevex.justinmobile.obscured

import android.app.Application
import android.content.Context
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapTileHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val tile = "0_0_0.png"

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun textBitmapHasWhiteTextInADarkOutline() {
        // The second argument scales the bitmap: the same word at 2f must be larger in both width
        // and height than at 1f.
        val small = MapTileHelper.createTextBitmap("Lobby", 1f)
        val bitmap = MapTileHelper.createTextBitmap("Lobby", 2f)
        assertTrue(bitmap.width > bitmap.height)
        assertTrue(bitmap.width > small.width && bitmap.height > small.height)

        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The corner pixel is fully transparent, so no background is filled in.
        assertEquals(0, pixels[0])
        assertTrue(pixels.any { it == Color.WHITE })
        // Some pixels are partly transparent with no red, which is the soft edge of a dark outline
        // around the white text.
        assertTrue(pixels.any { Color.alpha(it) in 1..0xfe && Color.red(it) == 0 })
    }

    @Test
    fun bundledTileIsCopiedToFiles() {
        assertTrue(MapTileHelper.isTileInAssets(context, tile))
        assertTrue(MapTileHelper.copyTileToFiles(context, tile))
        val asset = context.assets.open("maptiles/$tile").use { it.readBytes() }
        // The copied file must match the asset byte for byte.
        assertArrayEquals(asset, MapTileHelper.getTileFile(context, tile).readBytes())

        // A tile missing from the assets makes the copy return false and leaves no file behind.
        assertFalse(MapTileHelper.copyTileToFiles(context, "9_9_9.png"))
        assertFalse(MapTileHelper.getTileFile(context, "9_9_9.png").exists())
    }

    @Test
    fun cacheChecksAndCleanup() {
        // Keeping no names empties the tile folder before the checks.
        MapTileHelper.deleteTilesExcept(context, arrayListOf())
        assertFalse(MapTileHelper.isTileCached(context, tile))

        MapTileHelper.copyTileToFiles(context, tile)
        // A file written through getTileFile lands in the same folder, so cleanup has to remove it
        // as an unlisted tile.
        MapTileHelper.getTileFile(context, "old.png").writeText("x")
        assertTrue(MapTileHelper.isTileCached(context, tile))

        MapTileHelper.deleteTilesExcept(context, arrayListOf(tile))
        assertTrue(MapTileHelper.isTileCached(context, tile))
        assertFalse(MapTileHelper.isTileCached(context, "old.png"))
        // An empty list removes every cached tile, including ones kept before.
        MapTileHelper.deleteTilesExcept(context, arrayListOf())
        assertFalse(MapTileHelper.isTileCached(context, tile))
    }
}
