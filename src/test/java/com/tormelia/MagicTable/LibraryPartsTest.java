/*
 * Checks small library pieces on their own. It covers object pools that build items from a factory
 * and mark them released through their StateVerifier, and list pools that hand lists back cleared.
 * It also covers a preload size provider that reports a view's layout size, and a logger that
 * appends lines to a file.
 */
package com.tormelia.MagicTable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pools.Pool;

import app.config.FileLogger;
import app.preload.ViewSizeProvider;
import app.preload.pool.Pools;
import app.preload.pool.StateVerifier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * A minimal poolable whose verifier the pool marks on release and clears on acquire.
     */
    public static class Item implements Pools.Poolable {
        public final StateVerifier verifier = StateVerifier.create();

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void poolsHandOutFactoryObjectsAndMarkReleasedOnes() {
        Pool<Item> pool = Pools.createPool(2, Item::new);
        Item item = pool.acquire();
        item.verifier.throwIfReleased();
        // release returns true because the pool of two has room. It also marks the item released,
        // so throwIfReleased now throws.
        assertTrue(pool.release(item));
        try {
            item.verifier.throwIfReleased();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Already released", expected.getMessage());
        }
        // The pool hands back the same instance and clears its released mark.
        assertSame(item, pool.acquire());
        item.verifier.throwIfReleased();
    }

    @Test
    public void listPoolsHandOutClearedLists() {
        Pool<List<String>> pool = Pools.createListPool(1);
        List<String> list = pool.acquire();
        list.add("x");
        pool.release(list);
        // The same list comes back, emptied of the string added before release.
        assertSame(list, pool.acquire());
        assertTrue(list.isEmpty());
    }

    @Test
    public void sizeProviderReturnsTheViewSizeOnceKnown() {
        // With no view there is no size to report, so the result is null.
        assertNull(new ViewSizeProvider<Object>().getPreloadSize(null, 0, 0));
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
        ViewSizeProvider<Object> provider = new ViewSizeProvider<>(view);
        int[] size = provider.getPreloadSize(null, 0, 0);
        assertArrayEquals(new int[] {100, 50}, size);
        // Writing into the returned array does not change what the next call reports.
        size[0] = 1;
        assertArrayEquals(new int[] {100, 50}, provider.getPreloadSize(null, 0, 0));
    }

    @Test
    public void fileLoggerAppendsLines() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        FileLogger logger = new FileLogger(file.getPath());
        logger.append("a");
        logger.append("b");
        // Each append writes its text followed by CR LF.
        assertEquals("a\r\nb\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
